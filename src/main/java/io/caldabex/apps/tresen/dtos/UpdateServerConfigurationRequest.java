/*
 * Server configuration update body in which every field is required: strings must be non-blank and
 * most are length-capped, cookieSecure must be present, and both ports must lie between 1 and
 * 65535.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

public record UpdateServerConfigurationRequest(
    @NotBlank String webserver,
    @NotBlank String tlsMode,
    @NotNull @Min(1) @Max(65535) Integer backendPort,
    @NotNull @Min(1) @Max(65535) Integer uiPort,
    @NotBlank @Size(max = 128) String backendAddress,
    @NotBlank @Size(max = 128) String uiHost,
    @NotBlank @Size(max = 32) String nodeEnvironment,
    @NotNull Boolean cookieSecure,
    @NotBlank @Size(max = 16) String cookieSameSite,
    @NotBlank @Size(max = 2048) String corsOrigins,
    @NotBlank @Size(max = 512) String storageBaseDir
) {
}
