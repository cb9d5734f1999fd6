/*
 * Describes a user account: its roles and permissions as string lists, its enabled and locked
 * flags, and its timestamps.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record MeResponse(
        UUID id,
        String username,
        List<String> roles,
        List<String> permissions,
        boolean enabled,
        boolean locked,
        Instant createdAt,
        Instant updatedAt,
        Instant lastLogin
) {
}
