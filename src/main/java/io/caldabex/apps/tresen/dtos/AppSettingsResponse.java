/*
 * Carries the application's branding, URL, logo and storage settings, with the full server
 * configuration nested under server.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;
import java.util.UUID;

public record AppSettingsResponse(
        String appName,
        String shortName,
        String publicBaseUrl,
        String apiPath,
        UUID logoAssetId,
        String logoUrl,
        String storageBaseDir,
        Instant updatedAt,
        ServerConfigurationResponse server
) {
}
