/*
 * Response view of one order item, adding a derived remainingQuantity to the copied fields.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.OrderItem;

import java.util.UUID;

public record OrderItemResponse(
        UUID id,
        UUID menuItemId,
        String name,
        double unitPrice,
        int quantity,
        String note,
        int position,
        int returnedQuantity,
        int remainingQuantity
) {
    /**
     * remainingQuantity is the quantity minus the returned quantity, floored at zero: 3 ordered
     * and 1 returned gives 2, while 2 ordered and 5 returned gives 0 instead of -3.
     */
    public static OrderItemResponse from(OrderItem item) {
        return new OrderItemResponse(
                item.getId(),
                item.getMenuItemId(),
                item.getName(),
                item.getUnitPrice(),
                item.getQuantity(),
                item.getNote(),
                item.getPosition(),
                item.getReturnedQuantity(),
                Math.max(0, item.getQuantity() - item.getReturnedQuantity())
        );
    }
}
