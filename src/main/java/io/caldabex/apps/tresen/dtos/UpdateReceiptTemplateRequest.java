/*
 * Receipt template update: the HTML, CSS and file name template are required and length-capped,
 * while the custom text and QR code value are optional.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record UpdateReceiptTemplateRequest(
    @NotBlank @Size(max = 200_000) String html,
    @NotBlank @Size(max = 200_000) String css,
    @NotBlank @Size(max = 255) String fileNameTemplate,
    @Size(max = 2000) String customText,
    @Size(max = 2048) String qrCodeValue
) {
}
