/*
 * One order line: a required menu item id, a quantity from 1 to 99 and an optional note of up to
 * 500 characters.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public record OrderItemRequest(
        @NotNull UUID menuItemId,
        @Min(1) @Max(99) int quantity,
        @Size(max = 500) String note
) {
}
