/*
 * Assigns a quantity of at least one unit to an invoice line id.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record PaymentAllocationRequest(
        @NotNull UUID lineId,
        @Min(1) int quantity
) {
}
