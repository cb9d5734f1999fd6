/*
 * Username change body that is normalised when it is constructed.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Locale;

public record UpdateUsernameRequest(
    @NotBlank @Size(min = 3, max = 32) String username
) {
    public UpdateUsernameRequest {
        username = username == null ? null : username.trim().toLowerCase(Locale.ROOT);
    }
}
