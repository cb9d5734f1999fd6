package io.caldabex.apps.tresen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/** Small real images for the upload tests. */
final class Images {

    private Images() {
    }

    static byte[] png() {
        return image("png", 4);
    }

    static byte[] image(String format, int size) {
        try {
            var out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
