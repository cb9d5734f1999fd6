/*
 * Billing endpoints for desk sessions: read a session's invoice, or pay it. Both resolve the
 * invoice through the desk session id in the path and delegate to InvoiceService.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreatePaymentRequest;
import io.caldabex.apps.tresen.dtos.InvoiceResponse;
import io.caldabex.apps.tresen.services.InvoiceService;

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
@RequestMapping("/billing")
@RequiredArgsConstructor
public class InvoiceController {

    private final InvoiceService invoiceService;

    /**
     * Reading needs BILLING_READ, while paying needs BILLING_WRITE.
     */
    @GetMapping("/sessions/{deskSessionId}")
    @PreAuthorize("hasAuthority('BILLING_READ')")
    public InvoiceResponse get(@PathVariable UUID deskSessionId) {
        // The lookup is by desk session id, unlike the admin endpoint, which takes the invoice's
        // own id.
        return invoiceService.getForSession(deskSessionId);
    }

    /**
     * Pays the invoice of the desk session given in the path (same
     * {@code /sessions/{deskSessionId}} shape as the GET); the
     * {@code Idempotency-Key} header is passed on to {@link InvoiceService#pay}.
     */
    @PostMapping("/sessions/{deskSessionId}/payments")
    @PreAuthorize("hasAuthority('BILLING_WRITE')")
    public InvoiceResponse pay(
            @PathVariable UUID deskSessionId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @Valid @RequestBody CreatePaymentRequest request
    ) {
        // The header is required by default, so a request lacking Idempotency-Key fails before
        // this call. By this point the body has already passed bean validation.
        return invoiceService.pay(deskSessionId, idempotencyKey, request);
    }
}
