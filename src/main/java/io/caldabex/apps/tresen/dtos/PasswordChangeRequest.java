/*
 * A new password and its repeat, each 4 to 128 characters when present; a null value passes these
 * size checks.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Size;

public record PasswordChangeRequest(
        @Size(min = 4, max = 128, message = "Password must be at least 4 characters long") String password,
        @Size(min = 4, max = 128, message = "Password must be at least 4 characters long") String passwordRepeat
) {
}
