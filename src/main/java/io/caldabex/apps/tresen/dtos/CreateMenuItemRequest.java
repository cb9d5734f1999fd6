/*
 * Validated input for creating a menu item: a name of 2 to 64 characters, a description up to 2000
 * and a required non-negative price; priority may be null, and when given must lie in 0 to 10000;
 * the picture id is optional.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public record CreateMenuItemRequest(
        @NotBlank @Size(min = 2, max = 64) String name,
        @Size(max = 2000) String description,
        @NotNull @PositiveOrZero Double price,
        @Min(0) @Max(10000) Integer priority,
        UUID pictureId
) {
}
