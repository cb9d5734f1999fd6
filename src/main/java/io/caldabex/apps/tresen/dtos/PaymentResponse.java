/*
 * One recorded payment with its method, amount, note and payment time, listing its allocations to
 * individual lines.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.PaymentMethod;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record PaymentResponse(
        UUID id,
        PaymentMethod method,
        BigDecimal amount,
        String note,
        Instant paidAt,
        List<PaymentAllocationResponse> allocations
) {
}
