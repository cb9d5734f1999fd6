/*
 * Binds app.settings.default-api-path to defaultApiPath, falling back to "/" when the property is
 * not set.
 */
package io.caldabex.apps.tresen.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.settings")
public class AppSettingsProperties {

    private String defaultApiPath = "/";

}
