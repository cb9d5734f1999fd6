/*
 * Read model of a role for API responses, built from the entity by from.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.Permission;
import io.caldabex.apps.tresen.models.Role;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * A role with its permissions, sorted by name.
 */
public record RoleResponse(
        UUID id,
        String name,
        List<Permission> permissions
) {
    /**
     * Sorting by permission name gives responses a stable order, whatever order the role's
     * permission collection yields; toList makes the result unmodifiable.
     */
    public static RoleResponse from(Role role) {
        return new RoleResponse(
                role.getId(),
                role.getName(),
                role.getPermissions().stream().sorted(Comparator.comparing(Permission::getName)).toList()
        );
    }
}
