/*
 * Request body for recording a payment: the method is required, the amount must be at least 0.01,
 * and the optional note is limited to 500 characters.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.PaymentMethod;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

public record CreateEventPaymentRequest(
        @NotNull PaymentMethod method,
        @NotNull @DecimalMin("0.01") BigDecimal amount,
        @Size(max = 500) String note
) {
}
