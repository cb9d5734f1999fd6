/*
 * Full view of one invoice: the desk session, desk, waiter and reservation it belongs to, its
 * status and timestamps, and its totals as BigDecimal, together with its lines and recorded
 * payments.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.InvoiceStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record InvoiceResponse(
        UUID id,
        UUID deskSessionId,
        UUID deskId,
        String deskName,
        String waiter,
        UUID reservationId,
        String reservationName,
        Instant reservationDate,
        InvoiceStatus status,
        Instant createdAt,
        Instant paidAt,
        BigDecimal total,
        BigDecimal paid,
        BigDecimal remaining,
        List<InvoiceLineResponse> lines,
        List<PaymentResponse> payments
) {
}
