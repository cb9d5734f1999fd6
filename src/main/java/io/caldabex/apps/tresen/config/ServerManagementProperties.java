/*
 * Binds the app.server-management settings: an enabled flag plus filesystem paths for env files,
 * Caddy and nginx configuration, the runtime root, and the backend and UI working directories.
 * Each field keeps its default unless the matching property is set.
 */
package io.caldabex.apps.tresen.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.server-management")
public class ServerManagementProperties {

    private boolean enabled = true;
    private String backendEnvFile = "/etc/tresen/backend.env";
    private String appEnvFile = "/etc/tresen/app.env";
    private String caddyConfigFile = "/etc/caddy/Caddyfile.d/tresen.caddy";
    private String caddyMainConfigFile = "/etc/caddy/Caddyfile";
    private String nginxConfigFile = "/etc/nginx/sites-available/tresen";
    private String runtimeRoot = "/var/lib/tresen";
    private String backendWorkingDirectory = "/var/lib/tresen/bin/tresen-backend";
    private String uiWorkingDirectory = "/var/lib/tresen/bin/tresen-ui";
}
