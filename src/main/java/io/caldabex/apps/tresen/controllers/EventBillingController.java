/*
 * Billing endpoints keyed by reservation id: one reads the event invoice and the other records a
 * payment against it. Both delegate to EventBillingService. Reads are gated by BILLING_READ and
 * payments by BILLING_WRITE.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreateEventPaymentRequest;
import io.caldabex.apps.tresen.dtos.EventInvoiceResponse;
import io.caldabex.apps.tresen.services.EventBillingService;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/billing/reservations")
@RequiredArgsConstructor
public class EventBillingController {

    private final EventBillingService eventBillingService;

    @GetMapping("/{reservationId}")
    @PreAuthorize("hasAuthority('BILLING_READ')")
    public EventInvoiceResponse get(@PathVariable UUID reservationId) {
        return eventBillingService.getForReservation(reservationId);
    }

    @PostMapping("/{reservationId}/payments")
    @PreAuthorize("hasAuthority('BILLING_WRITE')")
    public EventInvoiceResponse pay(
            @PathVariable UUID reservationId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @Valid @RequestBody CreateEventPaymentRequest request
    ) {
        // The Idempotency-Key header is required by the annotation's default, so a request without
        // it is rejected before this call. Otherwise the reservation id, the key (unchanged) and
        // the validated body go to the service together, and its response is returned as is.
        return eventBillingService.pay(reservationId, idempotencyKey, request);
    }
}
