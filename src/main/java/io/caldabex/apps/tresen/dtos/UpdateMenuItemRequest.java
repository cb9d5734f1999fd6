/*
 * Partial update body for a menu item: every field is nullable, and the size, range and
 * non-negative checks apply only to values that are present.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public record UpdateMenuItemRequest(
    @Size(min = 2, max = 64) String name,
    @Size(max = 2000) String description,
    @PositiveOrZero Double price,
    @Min(0) @Max(10_000) Integer priority,
    UUID pictureId,
    Boolean clearPicture
) { }
