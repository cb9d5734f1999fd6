/*
 * Category rename body; name may be null, but a given name must have 2 to 32 characters.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Size;

public record UpdateMenuCategoryRequest(
    @Size(min = 2, max = 32) String name
) { }
