/*
 * Login credentials: a username of 3 to 32 characters and a password of 4 to 128 characters, both
 * non-blank.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record LoginRequest(
        @NotBlank @Size(min = 3, max = 32) String username,
        @NotBlank @Size(min = 4, max = 128) String password
) {
}
