/*
 * Payment request with a method, an amount of at least 0.01 and an optional note; allocations
 * carry no null check, and @Valid checks each allocation that is present.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.PaymentMethod;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

public record CreatePaymentRequest(
        @NotNull PaymentMethod method,
        @NotNull @DecimalMin("0.01") BigDecimal amount,
        @Size(max = 500) String note,
        List<@Valid PaymentAllocationRequest> allocations
) {
}
