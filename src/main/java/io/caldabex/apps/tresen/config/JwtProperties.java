package io.caldabex.apps.tresen.config;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.jwt")
public class JwtProperties {

    /** HS256 secret. Must be at least 32 bytes. */
    private String secret;

    /** Access-token expiration. Must be > 0. */
    private long accessExpiration;

    /** Refresh-token expiration. Must be > 0. */
    private long refreshExpiration;

    /** Whether JWT cookies are flagged Secure. */
    private boolean cookieSecure;

    /** SameSite policy for the access/refresh cookies. "Strict" / "Lax" / "None". */
    private String cookieSameSite = "Lax";

    /**
     * Runs after binding, so bad JWT config stops startup rather than failing at the first token.
     */
    @PostConstruct
    void validate() {
        // Counts UTF-8 bytes, not characters: HS256 needs at least 256 bits, so 32 ASCII
        // characters pass and 31 fail.
        if (secret == null || secret.getBytes(StandardCharsets.UTF_8).length < 32) {
            throw new IllegalStateException("app.jwt.secret must be configured and at least 32 bytes long (HS256).");
        }
        // Unset longs bind as 0, so omitting either expiration fails here.
        if (accessExpiration <= 0 || refreshExpiration <= 0) {
            throw new IllegalStateException("app.jwt.access-expiration and app.jwt.refresh-expiration must be > 0.");
        }
    }
}
