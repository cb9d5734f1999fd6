/*
 * Keeps one stored receipt template (HTML, CSS, file name pattern, custom text and QR value) and
 * creates it with built-in defaults the first time it is read or updated. Both get and update go
 * through getOrCreate, so the row with ReceiptTemplate.SINGLETON_ID exists after either call.
 * update checks the request with validate before loading anything, then trims and defaults the
 * optional fields and saves. response builds the outgoing DTO and swaps in defaults for blank or
 * older file name patterns and for null text fields, without writing those swaps back to the row.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.ReceiptTemplateResponse;
import io.caldabex.apps.tresen.dtos.UpdateReceiptTemplateRequest;
import io.caldabex.apps.tresen.models.ReceiptTemplate;
import io.caldabex.apps.tresen.repositories.ReceiptTemplateRepository;

import jakarta.transaction.Transactional;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReceiptTemplateService {

    /**
     * Default file name pattern, used when a row is first created and by response in place of a
     * null, blank or older stored pattern.
     */
    public static final String DEFAULT_FILE_NAME_TEMPLATE = "rechnung-[tisch]-[belegid]-[kellner]";
    public static final String DEFAULT_CUSTOM_TEXT = "Vielen Dank für deinen Besuch.";
    /**
     * Older file name patterns that only response recognises: it returns the default instead of
     * them, while the stored value stays as it is.
     */
    private static final String LEGACY_FILE_NAME_TEMPLATE = "rechnung-[tischname]-[bestellungen]-[von]";
    private static final String PREVIOUS_FILE_NAME_TEMPLATE =
        "rechnung-[beleg]-[tischname]-[bestellungen]-[von]";

    private final ReceiptTemplateRepository repository;

    /**
     * Transactional so the lookup and the possible first insert in getOrCreate run in one
     * transaction.
     */
    @Transactional
    public ReceiptTemplateResponse get() {
        return response(getOrCreate());
    }

    @Transactional
    public ReceiptTemplateResponse update(UpdateReceiptTemplateRequest request) {
        // Validation runs first, so a rejected request neither creates nor changes the row. HTML,
        // CSS and file name must be non-null, since validate calls toLowerCase on each of them.
        validate(request.html(), request.css(), request.fileNameTemplate());
        var template = getOrCreate();
        template.setHtml(request.html());
        template.setCss(request.css());
        // Only the file name is trimmed; HTML and CSS are stored exactly as sent.
        template.setFileNameTemplate(request.fileNameTemplate().trim());
        // A null custom text falls back to the default, but a blank one is stored trimmed, so "  "
        // becomes "" rather than the default.
        template.setCustomText(request.customText() == null ? DEFAULT_CUSTOM_TEXT : request.customText().trim());
        // A null QR value is stored as an empty string, so the field is never null after an
        // update.
        template.setQrCodeValue(request.qrCodeValue() == null ? "" : request.qrCodeValue().trim());
        return response(repository.save(template));
    }

    /**
     * Default HTML for a newly created row; the {{name}} markers are returned unchanged here.
     */
    public String defaultHtml() {
        return """
            <div class="receipt">
              <header class="receipt-header">
                <div class="receipt-logo">{{logo}}</div>
                <h1>{{appName}}</h1>
                <p>{{receiptTitle}}</p>
              </header>
              <section class="receipt-meta">
                <div><span>Tisch</span><strong>{{deskName}}</strong></div>
                <div><span>Belegt für</span><strong>{{reservationName}}</strong></div>
                <div><span>Reservierung</span><strong>{{reservationDate}}</strong></div>
                <div><span>Kellner</span><strong>{{waiter}}</strong></div>
                <div><span>Beleg</span><strong>{{receiptNumber}}</strong></div>
                <div><span>Datum</span><strong>{{paymentDate}}</strong></div>
              </section>
              <section class="receipt-lines">
                <div class="receipt-lines-header"><span>Position</span><span>Betrag</span></div>
                <div class="receipt-items">{{items}}</div>
              </section>
              <section class="receipt-total"><span>Gesamt</span><strong>{{total}}</strong></section>
              <section class="receipt-payment">
                <span>Zahlungsart</span><strong>{{paymentMethod}}</strong>
              </section>
              <section class="receipt-qr">{{qrCode}}</section>
              <footer>{{customText}}<br><small class="receipt-brand">a ryified Product</small></footer>
            </div>
            """;
    }

    /**
     * Default CSS for an 80mm-wide receipt; .receipt-qr:empty hides the QR section when it holds
     * nothing, and print media drops the centring margin.
     */
    public String defaultCss() {
        return """
            .receipt {
              width: 80mm;
              box-sizing: border-box;
              margin: 0 auto;
              padding: 8mm 5mm;
              color: #111827;
              background: #ffffff;
              font-family: Arial, sans-serif;
              font-size: 12px;
            }
            .receipt-header { border-bottom: 2px solid #111827; padding-bottom: 5mm; text-align: center; }
            .receipt-logo img { display: block; max-width: 42mm; max-height: 18mm; margin: 0 auto 4mm; object-fit: contain; }
            .receipt-header h1 { margin: 0; font-size: 22px; }
            .receipt-header p { margin: 2mm 0 0; color: #4b5563; }
            .receipt-meta { display: grid; gap: 2mm; padding: 5mm 0; }
            .receipt-meta div, .receipt-payment, .receipt-total, .receipt-lines-header, .receipt-item { display: flex; justify-content: space-between; gap: 4mm; }
            .receipt-meta span, .receipt-payment span { color: #6b7280; }
            .receipt-lines { border-top: 1px solid #d1d5db; border-bottom: 1px solid #d1d5db; padding: 3mm 0; }
            .receipt-lines-header { color: #6b7280; font-size: 10px; text-transform: uppercase; }
            .receipt-items { display: grid; gap: 2mm; padding-top: 3mm; }
            .receipt-item-name { min-width: 0; flex: 1; }
            .receipt-item-quantity { color: #6b7280; }
             .receipt-total { padding: 5mm 0; font-size: 16px; }
             .receipt-payment { border-top: 1px solid #d1d5db; padding-top: 3mm; }
             .receipt-qr:empty { display: none; }
             .receipt-qr { padding-top: 6mm; text-align: center; }
             .receipt-qr svg { width: 32mm; height: 32mm; }
             .receipt footer { padding-top: 8mm; color: #6b7280; text-align: center; white-space: pre-line; }
            @media print { .receipt { margin: 0; } }
            """;
    }

    /**
     * Loads the row by its fixed id, or saves a new one with every field set to a default and
     * returns the saved entity.
     */
    private ReceiptTemplate getOrCreate() {
        return repository.findById(ReceiptTemplate.SINGLETON_ID)
            .orElseGet(() -> repository.save(ReceiptTemplate.builder()
                .id(ReceiptTemplate.SINGLETON_ID)
                .html(defaultHtml())
                .css(defaultCss())
                .fileNameTemplate(DEFAULT_FILE_NAME_TEMPLATE)
                .customText(DEFAULT_CUSTOM_TEXT)
                .qrCodeValue("")
                .build()));
    }

    private ReceiptTemplateResponse response(ReceiptTemplate template) {
        var fileNameTemplate = template.getFileNameTemplate();
        // Example: a stored "rechnung-[tischname]-[bestellungen]-[von]" matches the legacy
        // pattern, so the response carries DEFAULT_FILE_NAME_TEMPLATE instead.
        if (fileNameTemplate == null || fileNameTemplate.isBlank() ||
            LEGACY_FILE_NAME_TEMPLATE.equals(fileNameTemplate) ||
            PREVIOUS_FILE_NAME_TEMPLATE.equals(fileNameTemplate)) {
            fileNameTemplate = DEFAULT_FILE_NAME_TEMPLATE;
        }
        var customText = template.getCustomText() == null ? DEFAULT_CUSTOM_TEXT : template.getCustomText();
        var qrCodeValue = template.getQrCodeValue() == null ? "" : template.getQrCodeValue();
        // HTML, CSS and updatedAt are passed through unchanged, with no fallback.
        return new ReceiptTemplateResponse(
            template.getHtml(), template.getCss(), fileNameTemplate, customText, qrCodeValue, template.getUpdatedAt());
    }

    private void validate(String html, String css, String fileNameTemplate) {
        // Lower-casing with Locale.ROOT makes every check case-insensitive regardless of the
        // default locale, e.g. "<div ONLOAD=x>" becomes "<div onload=x>", which the regex matches
        // through the space before "on".
        var lowerHtml = html.toLowerCase(Locale.ROOT);
        var lowerCss = css.toLowerCase(Locale.ROOT);
        var lowerFileName = fileNameTemplate.toLowerCase(Locale.ROOT);
        // The event-handler regex matches attributes such as " onclick =" with whitespace, a slash
        // or a closing quote before the name and whitespace around "=". (?s) lets "." cross
        // newlines, so multi-line HTML is checked as a whole. File names may not contain either
        // slash or "..".
        if (lowerHtml.contains("<script") || lowerHtml.contains("javascript:") ||
            lowerHtml.matches("(?s).*[\\s/\"']on[a-z]+\\s*=.*") || lowerCss.contains("javascript:") ||
            lowerFileName.contains("/") || lowerFileName.contains("\\") || lowerFileName.contains("..")) {
            // Every check raises the same IllegalArgumentException, so the caller cannot tell
            // which rule failed.
            throw new IllegalArgumentException("Das Belegtemplate oder der Dateiname enthält nicht erlaubte Inhalte.");
        }
    }
}
