/*
 * Request body for app settings: the name and short name are required, while the URL, API path and
 * logo asset id may be null.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public record UpdateAppSettingsRequest(
    @NotBlank @Size(max = 80) String appName,
    @NotBlank @Size(max = 32) String shortName,
    @Size(max = 2048) String publicBaseUrl,
    @Size(max = 128) String apiPath,
    UUID logoAssetId
) {
}
