package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public record CreateUserRequest(
        @NotBlank @Size(min = 3, max = 32) String username,
        @NotBlank @Size(min = 4, max = 128) String password,
        Set<UUID> roleIds
) {
    /**
     * The username is trimmed and lower-cased as login does, before validation.
     */
    public CreateUserRequest {
        username = username == null ? null : username.trim().toLowerCase(Locale.ROOT);
    }
}
