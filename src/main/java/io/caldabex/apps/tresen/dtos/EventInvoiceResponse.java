/*
 * Groups the invoices of one reservation with its desk counts and its overall total, paid and
 * remaining amounts as BigDecimal values.
 */
package io.caldabex.apps.tresen.dtos;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record EventInvoiceResponse(
        UUID reservationId,
        String title,
        Instant reservationDate,
        int deskCount,
        int activeDeskCount,
        BigDecimal total,
        BigDecimal paid,
        BigDecimal remaining,
        List<InvoiceResponse> invoices
) {
}
