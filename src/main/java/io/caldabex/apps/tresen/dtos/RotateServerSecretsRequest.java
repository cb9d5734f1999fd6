/*
 * Optional new secret values, each capped in length and restricted to letters, digits, dot,
 * underscore and hyphen.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public record RotateServerSecretsRequest(
        @Size(max = 128) @Pattern(regexp = "[A-Za-z0-9._-]*") String dbPassword,
        @Size(max = 256) @Pattern(regexp = "[A-Za-z0-9._-]*") String jwtSecret,
        @Size(max = 256) @Pattern(regexp = "[A-Za-z0-9._-]*") String adminPassword
) {
    /**
     * Replaces the record's generated toString so that printing or logging this request never
     * shows the secret values.
     */
    @Override
    public String toString() {
        return "RotateServerSecretsRequest[dbPassword=REDACTED, jwtSecret=REDACTED, adminPassword=REDACTED]";
    }
}
