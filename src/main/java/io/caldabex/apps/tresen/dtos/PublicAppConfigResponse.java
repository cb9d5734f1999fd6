/*
 * Configuration handed to clients: branding, the base and API paths, the backend, API, websocket
 * and cookie URLs, and the backend version and commit.
 */
package io.caldabex.apps.tresen.dtos;

public record PublicAppConfigResponse(
        String appName,
        String shortName,
        String publicBaseUrl,
        String apiPath,
        String logoUrl,
        String backendUrl,
        String apiUrl,
        String wsUrl,
        String cookieUrl,
        String backendVersion,
        String backendCommit
) {
}
