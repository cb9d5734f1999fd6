/*
 * Gives admins read-only access to invoices: one route lists every invoice and the other fetches
 * one by its id. Both delegate to InvoiceService and return its responses unchanged, and the
 * class-level ADMIN role check covers both.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.InvoiceResponse;
import io.caldabex.apps.tresen.services.InvoiceService;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/admin/billing/invoices")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class AdminInvoiceController {

    private final InvoiceService invoiceService;

    @GetMapping
    public List<InvoiceResponse> getAll() {
        return invoiceService.getAll();
    }

    @GetMapping("/{invoiceId}")
    public InvoiceResponse get(@PathVariable UUID invoiceId) {
        // Unlike InvoiceController, the path key here is the invoice's own id, not a desk session
        // id.
        return invoiceService.get(invoiceId);
    }
}
