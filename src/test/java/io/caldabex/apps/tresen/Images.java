/*
 * Builds tiny images in memory with ImageIO for the upload tests. claimingSize starts from the
 * real 4×4 PNG, then rewrites the width and height in its header and recomputes that chunk's
 * checksum, so the file stays well formed but states dimensions its pixels do not have.
 */
package io.caldabex.apps.tresen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/** Small real images for the upload tests. */
final class Images {

    private Images() {
    }

    static byte[] png() {
        return image("png", 4);
    }

    /** The small png with a header that claims another width and height. */
    static byte[] claimingSize(int width, int height) {
        var png = png();
        // In a PNG the IHDR chunk type starts at byte 12, with the width and height as big-endian
        // ints at bytes 16 and 20.
        ByteBuffer.wrap(png).putInt(16, width).putInt(20, height);
        var crc = new CRC32();
        // The chunk CRC covers the 4 type bytes plus the 13 IHDR data bytes and is stored right
        // after them at byte 29.
        crc.update(png, 12, 17);
        ByteBuffer.wrap(png).putInt(29, (int) crc.getValue());
        return png;
    }

    static byte[] image(String format, int size) {
        try {
            var out = new ByteArrayOutputStream();
            // A blank size×size RGB image written in the given format.
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
