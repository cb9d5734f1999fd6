package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * The current password proves the caller; the new one must equal its repeat.
 */
public record OwnPasswordChangeRequest(
        @NotBlank String currentPassword,
        @NotBlank @Size(min = 4, max = 128) String newPassword,
        @NotBlank @Size(min = 4, max = 128) String newPasswordRepeat
) {
}
