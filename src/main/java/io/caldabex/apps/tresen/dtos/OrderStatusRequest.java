/*
 * Request carrying the required new status for an order.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.OrderStatus;

import jakarta.validation.constraints.NotNull;

public record OrderStatusRequest(
        @NotNull OrderStatus status
) {
}
