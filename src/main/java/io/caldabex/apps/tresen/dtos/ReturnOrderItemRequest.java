package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

/**
 * Returns 1 to 99 units at a time, the same range as ordering.
 */
public record ReturnOrderItemRequest(
        @Min(1) @Max(99) int quantity
) {
}
