/*
 * Response view of a menu category; from() copies the id, name and timestamps from the entity and
 * reduces the creating and updating users to references through UserRef.from.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.dtos.UserResponse.UserRef;
import io.caldabex.apps.tresen.models.MenuCategory;

import java.time.Instant;
import java.util.UUID;

public record MenuCategoryResponse(
        UUID id,
        String name,
        Instant createdAt,
        Instant updatedAt,
        UserRef createdBy,
        UserRef updatedBy
) {
    public static MenuCategoryResponse from(MenuCategory c) {
        return new MenuCategoryResponse(
                c.getId(),
                c.getName(),
                c.getCreatedAt(),
                c.getUpdatedAt(),
                UserRef.from(c.getCreatedBy()),
                UserRef.from(c.getUpdatedBy())
        );
    }
}
