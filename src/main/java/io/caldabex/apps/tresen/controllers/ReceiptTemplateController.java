/*
 * Exposes one receipt template through two read paths and one write path, each guarded by its own
 * authority. Billing users read it under /billing, and admins read and patch it under
 * /admin/settings. There is no class-level mapping, so each path is absolute.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.ReceiptTemplateResponse;
import io.caldabex.apps.tresen.dtos.UpdateReceiptTemplateRequest;
import io.caldabex.apps.tresen.services.ReceiptTemplateService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class ReceiptTemplateController {

    private final ReceiptTemplateService service;

    /** BILLING_READ – lesen fuer die Abrechnung. */
    @GetMapping("/billing/receipt-template")
    @PreAuthorize("hasAuthority('BILLING_READ')")
    public ReceiptTemplateResponse getForBilling() {
        // Returns the same result as getForAdmin; only the required authority differs.
        return service.get();
    }

    /** APP_CONFIG_READ – Admin-Einstellungsansicht. */
    @GetMapping("/admin/settings/receipt-template")
    @PreAuthorize("hasAuthority('APP_CONFIG_READ')")
    public ReceiptTemplateResponse getForAdmin() {
        return service.get();
    }

    /** APP_CONFIG_WRITE – aktualisiert die Vorlage. */
    @PatchMapping("/admin/settings/receipt-template")
    @PreAuthorize("hasAuthority('APP_CONFIG_WRITE')")
    public ReceiptTemplateResponse update(@Valid @RequestBody UpdateReceiptTemplateRequest request) {
        // The body is validated before the service applies it, and the updated template is
        // returned.
        return service.update(request);
    }
}
