package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Set;
import java.util.UUID;

/**
 * Name and the full permission set of a role; null permissionIds means none.
 */
public record UpsertRoleRequest(
        @NotBlank @Size(max = 64) String name,
        Set<UUID> permissionIds
) {
}
