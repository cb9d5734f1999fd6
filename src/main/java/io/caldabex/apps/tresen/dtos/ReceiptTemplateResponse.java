/*
 * Receipt template parts: HTML and CSS, a file name template, custom text and a QR code value.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;

public record ReceiptTemplateResponse(
        String html,
        String css,
        String fileNameTemplate,
        String customText,
        String qrCodeValue,
        Instant updatedAt
) {
}
