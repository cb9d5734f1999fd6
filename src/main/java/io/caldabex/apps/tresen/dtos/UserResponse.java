/*
 * Maps a User entity to an API view: plain fields are copied, the creator and updater are reduced
 * to id-and-username references, and roles become a list of role names.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.Role;
import io.caldabex.apps.tresen.models.User;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record UserResponse(
    UUID id,
    String username,
    boolean enabled,
    boolean locked,
    Instant createdAt,
    Instant updatedAt,
    UserRef createdBy,
    UserRef updatedBy,
    Instant lastLogin,
    List<String> roles
) {
    public static UserResponse from(User u) {
        return new UserResponse(
            u.getId(),
            u.getUsername(),
            u.isEnabled(),
            u.isLocked(),
            u.getCreatedAt(),
            u.getUpdatedAt(),
            UserRef.from(u.getCreatedBy()),
            UserRef.from(u.getUpdatedBy()),
            u.getLastLogin(),
            u.getRoles().stream().map(Role::getName).toList()
        );
    }

    public record UserRef(UUID id, String username) {
        /**
         * Returns null for a missing user, so a user with no recorded creator or updater gets null
         * in those fields instead of an exception.
         */
        public static UserRef from(User u) {
            if (u == null) return null;
            return new UserRef(u.getId(), u.getUsername());
        }
    }
}
