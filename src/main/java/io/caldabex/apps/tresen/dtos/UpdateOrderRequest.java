/*
 * Order update body whose item list must hold at least one entry, with each entry validated as an
 * OrderItemRequest.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

public record UpdateOrderRequest(
    @Size(max = 1000) String note,
    @NotEmpty List<@Valid OrderItemRequest> items
) { }
