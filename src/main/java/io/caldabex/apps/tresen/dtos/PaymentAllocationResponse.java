/*
 * The portion of a payment applied to one line, with its unit price, quantity and amount.
 */
package io.caldabex.apps.tresen.dtos;

import java.math.BigDecimal;
import java.util.UUID;

public record PaymentAllocationResponse(
        UUID lineId,
        String lineName,
        BigDecimal unitPrice,
        int quantity,
        BigDecimal amount
) {
}
