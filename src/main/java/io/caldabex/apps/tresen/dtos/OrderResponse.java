/*
 * Builds the response for an order by reaching through the order's session for the session id,
 * desk id and desk name, and maps each item with OrderItemResponse.from in list order.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.dtos.UserResponse.UserRef;
import io.caldabex.apps.tresen.models.Desk;
import io.caldabex.apps.tresen.models.DeskSession;
import io.caldabex.apps.tresen.models.Order;
import io.caldabex.apps.tresen.models.OrderStatus;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record OrderResponse(
        UUID id,
        UUID deskSessionId,
        UUID deskId,
        String deskName,
        OrderStatus status,
        String note,
        Instant createdAt,
        Instant updatedAt,
        Instant readyAt,
        UserRef waiter,
        List<OrderItemResponse> items
) {
    /**
     * The items collection is streamed directly, so it must be non-null; toList returns an
     * unmodifiable list.
     */
    public static OrderResponse from(Order order) {
        DeskSession session = order.getDeskSession();
        // The desk is looked up only when a session exists, so an order without a session gets a
        // null session id, desk id and desk name rather than failing.
        Desk desk = session != null ? session.getDesk() : null;
        return new OrderResponse(
                order.getId(),
                session != null ? session.getId() : null,
                desk != null ? desk.getId() : null,
                desk != null ? desk.getName() : null,
                order.getStatus(),
                order.getNote(),
                order.getCreatedAt(),
                order.getUpdatedAt(),
                order.getReadyAt(),
                UserRef.from(order.getWaiter()),
                order.getItems().stream().map(OrderItemResponse::from).toList()
        );
    }
}
