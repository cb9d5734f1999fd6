/*
 * Order request tying items to a desk session; it needs at least one item, and @Valid checks each
 * item in turn.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.UUID;

public record CreateOrderRequest(
        @NotNull UUID deskSessionId,
        @Size(max = 1000) String note,
        @NotEmpty List<@Valid OrderItemRequest> items
) {
}
