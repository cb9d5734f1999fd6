/*
 * Converts a menu item entity into its response form by copying its plain fields, reducing the
 * audit users through UserRef.from and converting the picture with FileUploadResponse.from.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.dtos.UserResponse.UserRef;
import io.caldabex.apps.tresen.models.MenuItem;

import java.time.Instant;
import java.util.UUID;

public record MenuItemResponse(
        UUID id,
        UUID categoryId,
        String name,
        String description,
        double price,
        int priority,
        FileUploadResponse picture,
        Instant createdAt,
        Instant updatedAt,
        UserRef createdBy,
        UserRef updatedBy
) {
    /**
     * A missing category yields a null categoryId and a missing picture yields a null picture, so
     * items that lack either one still convert.
     */
    public static MenuItemResponse from(MenuItem i) {
        return new MenuItemResponse(
                i.getId(),
                i.getCategory() != null ? i.getCategory().getId() : null,
                i.getName(),
                i.getDescription(),
                i.getPrice(),
                i.getPriority(),
                i.getPicture() == null ? null : FileUploadResponse.from(i.getPicture()),
                i.getCreatedAt(),
                i.getUpdatedAt(),
                UserRef.from(i.getCreatedBy()),
                UserRef.from(i.getUpdatedBy())
        );
    }
}
