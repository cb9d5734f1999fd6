/*
 * Partial user update body; null fields pass validation, and a given username needs 3 to 32
 * characters.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Size;

import java.util.Set;
import java.util.UUID;

public record UpdateUserRequest(
    @Size(min = 3, max = 32) String username,
    Boolean enabled,
    Boolean locked,
    Set<UUID> roleIds
) {
}
