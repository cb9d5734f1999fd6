/*
 * Snapshot of the server setup: the web server and TLS mode, ports and hosts, cookie and CORS
 * settings, working directories and config file paths, plus the backend and app environment
 * variables.
 */
package io.caldabex.apps.tresen.dtos;

import java.util.List;

public record ServerConfigurationResponse(
        String webserver,
        String tlsMode,
        String siteAddress,
        int backendPort,
        int uiPort,
        String backendAddress,
        String uiHost,
        String nodeEnvironment,
        boolean cookieSecure,
        String cookieSameSite,
        String corsOrigins,
        String storageBaseDir,
        String backendWorkingDirectory,
        String uiWorkingDirectory,
        String runtimeRoot,
        String backendEnvFile,
        String appEnvFile,
        String caddyConfigFile,
        String nginxConfigFile,
        List<EnvironmentVariable> backendEnvironment,
        List<EnvironmentVariable> appEnvironment,
        boolean managementEnabled,
        boolean restartScheduled
) {
    /**
     * One environment entry, with flags telling whether its value is secret and whether it may be
     * edited.
     */
    public record EnvironmentVariable(
            String key,
            String value,
            boolean secret,
            boolean editable
    ) {
    }
}
