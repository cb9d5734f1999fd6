/*
 * One invoice line, with its unit price, the ordered quantity, and how many units are paid or
 * still open.
 */
package io.caldabex.apps.tresen.dtos;

import java.math.BigDecimal;
import java.util.UUID;

public record InvoiceLineResponse(
        UUID id,
        UUID orderItemId,
        String name,
        BigDecimal unitPrice,
        int quantity,
        int paidQuantity,
        int remainingQuantity
) {
}
