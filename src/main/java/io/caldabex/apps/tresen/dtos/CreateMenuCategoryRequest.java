/*
 * Validated request holding a category name of 2 to 32 non-blank characters.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record CreateMenuCategoryRequest(
        @NotBlank @Size(min = 2, max = 32) String name
) {
}
