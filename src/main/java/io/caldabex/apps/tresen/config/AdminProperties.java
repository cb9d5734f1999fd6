package io.caldabex.apps.tresen.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration for the initial admin user seeded at boot time
 * ({@code app.admin.seed-username}, {@code app.admin.seed-password}).
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.admin")
public class AdminProperties {

    /**
     * Trimmed and lower-cased by the seeder before use, so mixed case here still seeds a
     * lower-case name.
     */
    private String seedUsername = "admin";
    /**
     * Has no default, unlike the username; the seeder hands this value straight to the password
     * encoder.
     */
    private String seedPassword;
}
