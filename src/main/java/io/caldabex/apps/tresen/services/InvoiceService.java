/*
 * Keeps one invoice per desk session in step with that session's orders and records payments
 * against it. The session-based methods load the session through findByIdForUpdate. getOrCreate
 * inserts the invoice when needed, and synchronizeLines builds its lines from the items of
 * non-cancelled orders. response turns the entity into the DTO with totals, paid and open
 * quantities. pay checks the idempotency key, then validates the amount and the per-line
 * allocations and attaches a Payment; when the paid sum reaches the total, the invoice becomes
 * PAID and the session is closed. Syncs, payments and closings are published on the billing
 * channel, and a closed session also on the kitchen and desk channels.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreatePaymentRequest;
import io.caldabex.apps.tresen.dtos.DeskChangedEvent;
import io.caldabex.apps.tresen.dtos.DeskSessionClosedEvent;
import io.caldabex.apps.tresen.dtos.InvoiceLineResponse;
import io.caldabex.apps.tresen.dtos.InvoiceResponse;
import io.caldabex.apps.tresen.dtos.PaymentAllocationResponse;
import io.caldabex.apps.tresen.dtos.PaymentResponse;
import io.caldabex.apps.tresen.models.DeskSession;
import io.caldabex.apps.tresen.models.Invoice;
import io.caldabex.apps.tresen.models.InvoiceLine;
import io.caldabex.apps.tresen.models.InvoiceStatus;
import io.caldabex.apps.tresen.models.OrderItem;
import io.caldabex.apps.tresen.models.OrderStatus;
import io.caldabex.apps.tresen.models.Payment;
import io.caldabex.apps.tresen.models.PaymentAllocation;
import io.caldabex.apps.tresen.repositories.DeskSessionRepository;
import io.caldabex.apps.tresen.repositories.InvoiceRepository;
import io.caldabex.apps.tresen.repositories.OrderRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.CONFLICT;
import static org.springframework.http.HttpStatus.NOT_FOUND;

@Service
@RequiredArgsConstructor
public class InvoiceService {

    private final DeskSessionRepository deskSessionRepository;
    private final InvoiceRepository invoiceRepository;
    private final OrderRepository orderRepository;
    /**
     * Receives billing events for invoice changes, and kitchen and desk events when a session
     * closes.
     */
    private final RealtimePublisher realtimePublisher;

    /**
     * Creates the invoice on first access, so reading a session's invoice can insert a row and
     * refresh its lines.
     */
    @Transactional
    public InvoiceResponse getForSession(UUID deskSessionId) {
        var session = session(deskSessionId);
        return response(getOrCreate(session));
    }

    /**
     * Refreshes each invoice's lines before mapping, newest invoice first; unlike get, nothing is
     * flushed explicitly here.
     */
    @Transactional
    public List<InvoiceResponse> getAll() {
        return invoiceRepository.findAllByOrderByCreatedAtDesc()
                .stream()
                .map(invoice -> {
                    synchronizeLines(invoice);
                    return response(invoice);
                })
                .toList();
    }

    @Transactional
    public InvoiceResponse get(UUID invoiceId) {
        var invoice = invoiceRepository.findById(invoiceId)
                .orElseThrow(() -> new ResponseStatusException(NOT_FOUND, "Beleg wurde nicht gefunden."));
        // Lines are resynchronized and flushed before mapping, so the response reflects the
        // current orders.
        synchronizeLines(invoice);
        invoiceRepository.saveAndFlush(invoice);
        return response(invoice);
    }

    @Transactional
    public void synchronizeForSession(UUID deskSessionId) {
        var session = session(deskSessionId);
        var invoice = invoiceRepository.findByDeskSession_Id(session.getId()).orElse(null);
        // This path never creates an invoice, unlike getForSession; a session without one is left
        // alone and nothing is published.
        if (invoice == null) {
            return;
        }

        synchronizeLines(invoice);
        invoiceRepository.saveAndFlush(invoice);
        var result = response(invoice);
        realtimePublisher.publishBilling("invoice.updated", result);
    }

    @Transactional
    public InvoiceResponse pay(UUID deskSessionId, String idempotencyKey, CreatePaymentRequest request) {
        var session = session(deskSessionId);
        // A blank or over-long key is rejected before any other check.
        var key = normalizeKey(idempotencyKey);
        var invoice = invoiceRepository.findByDeskSession_Id(session.getId()).orElse(null);
        var previous = invoice == null
                ? null
                : invoice.getPayments()
                .stream()
                .filter(payment -> key.equals(payment.getIdempotencyKey()))
                .findFirst()
                .orElse(null);

        // A repeated key returns the current invoice unchanged and records nothing; because this
        // comes before the closed-session check, retrying the request that closed the session
        // still succeeds instead of getting a conflict.
        if (previous != null) {
            return response(invoice);
        }
        if (session.getClosedAt() != null) {
            throw new ResponseStatusException(CONFLICT, "Diese Tischsession ist bereits abgeschlossen.");
        }
        // Only a newly created invoice passes through getOrCreate and its line sync; an existing
        // one is used as loaded.
        if (invoice == null) {
            invoice = getOrCreate(session);
        }
        if (invoice.getStatus() == InvoiceStatus.PAID) {
            throw new ResponseStatusException(CONFLICT, "Diese Rechnung wurde bereits bezahlt.");
        }

        var paidQuantities = paidQuantities(invoice);
        var linesById = invoice.getLines().stream().collect(Collectors.toMap(InvoiceLine::getId, line -> line));
        var total = total(invoice);
        var paid = paid(invoice);
        // Remaining is total minus what all earlier payments covered, e.g. 24.80 − 10.00 = 14.80.
        var remaining = total.subtract(paid).setScale(2, RoundingMode.HALF_UP);
        var amount = money(request.amount());

        // Overpaying is refused; an amount equal to remaining settles the invoice.
        if (amount.compareTo(remaining) > 0) {
            throw new ResponseStatusException(CONFLICT, "Der Zahlungsbetrag ist höher als der offene Rechnungsbetrag.");
        }

        var drafts = allocations(request, amount, remaining, invoice, linesById, paidQuantities);
        var payment = Payment.builder()
                .idempotencyKey(key)
                .method(request.method())
                .amount(amount)
                .note(normalize(request.note()))
                .build();
        // Each draft becomes a PaymentAllocation on the payment, and the payment is then attached
        // to the invoice.
        drafts.forEach(draft -> payment.addAllocation(PaymentAllocation.builder()
                .invoiceLine(draft.line())
                .quantity(draft.quantity())
                .amount(draft.amount())
                .build()));
        invoice.addPayment(payment);

        var paidAfter = paid.add(amount).setScale(2, RoundingMode.HALF_UP);
        // Closing needs the exact total: with total 24.80 and 10.00 already paid, a payment of
        // 14.80 closes the invoice and the session, while 14.00 leaves it OPEN.
        var closed = paidAfter.compareTo(total) == 0;
        if (closed) {
            invoice.setStatus(InvoiceStatus.PAID);
            invoice.setPaidAt(Instant.now());
            session.setClosedAt(Instant.now());
        }

        // The response is built from the saved entity, and the session-closed events go out only
        // after the billing update.
        var result = response(invoiceRepository.saveAndFlush(invoice));
        realtimePublisher.publishBilling("invoice.updated", result);
        if (closed) {
            publishSessionClosed(session.getId());
        }
        return result;
    }

    /**
     * Closes a still-open session whose invoice has neither lines nor payments, marking that
     * invoice PAID with nothing owed; otherwise it only ensures the invoice exists and is
     * synchronized.
     */
    @Transactional
    public void closeIfEmpty(UUID deskSessionId) {
        var session = session(deskSessionId);
        if (session.getClosedAt() != null) {
            return;
        }

        var invoice = getOrCreate(session);
        if (invoice.getLines().isEmpty() && invoice.getPayments().isEmpty()) {
            invoice.setStatus(InvoiceStatus.PAID);
            invoice.setPaidAt(Instant.now());
            session.setClosedAt(Instant.now());
            var result = response(invoiceRepository.saveAndFlush(invoice));
            realtimePublisher.publishBilling("invoice.updated", result);
            publishSessionClosed(session.getId());
        }
    }

    /**
     * Splits the payment amount over invoice lines. Without requested allocations the payment must
     * cover the whole remaining amount, and each line's still-open quantity is allocated. With
     * allocations, each line may be chosen once, must belong to this invoice and cannot take more
     * pieces than are still open, and the line amounts must add up exactly to the payment amount.
     */
    private List<AllocationDraft> allocations(
            CreatePaymentRequest request,
            BigDecimal amount,
            BigDecimal remaining,
            Invoice invoice,
            Map<UUID, InvoiceLine> linesById,
            Map<UUID, Integer> paidQuantities) {
        var requested = request.allocations();
        if (requested == null || requested.isEmpty()) {
            if (amount.compareTo(remaining) != 0) {
                throw new ResponseStatusException(BAD_REQUEST, "Teilzahlungen müssen konkreten Speisen zugeordnet werden.");
            }
            return invoice.getLines()
                    .stream()
                    .map(line -> {
                        // Open quantity is the line quantity minus earlier allocations, e.g. 3
                        // ordered and 1 paid gives 2 at 4.20 = 8.40; fully paid lines drop out in
                        // the filter.
                        var quantity = line.getQuantity() - paidQuantities.getOrDefault(line.getId(), 0);
                        return new AllocationDraft(line, quantity, lineAmount(line, quantity));
                    })
                    .filter(draft -> draft.quantity() > 0)
                    .toList();
        }

        var selected = new HashSet<UUID>();
        var drafts = new ArrayList<AllocationDraft>();
        var allocated = BigDecimal.ZERO.setScale(2);
        for (var requestedAllocation : requested) {
            // HashSet.add returns false for a line id already seen, which rejects duplicates.
            if (!selected.add(requestedAllocation.lineId())) {
                throw new ResponseStatusException(BAD_REQUEST, "Eine Rechnungsposition darf nur einmal ausgewählt werden.");
            }
            var line = linesById.get(requestedAllocation.lineId());
            if (line == null) {
                throw new ResponseStatusException(BAD_REQUEST, "Eine Rechnungsposition wurde nicht gefunden.");
            }
            // E.g. line quantity 3 with 2 already paid leaves 1, so a request for 2 pieces gets
            // CONFLICT.
            var remainingQuantity = line.getQuantity() - paidQuantities.getOrDefault(line.getId(), 0);
            if (requestedAllocation.quantity() > remainingQuantity) {
                throw new ResponseStatusException(CONFLICT, "Mehr Exemplare ausgewählt als noch offen sind.");
            }
            var lineAmount = lineAmount(line, requestedAllocation.quantity());
            allocated = allocated.add(lineAmount);
            drafts.add(new AllocationDraft(line, requestedAllocation.quantity(), lineAmount));
        }
        // Example: lines of 4.20 × 2 and 3.00 × 1 allocate 11.40, so only a payment of exactly
        // 11.40 passes; compareTo ignores scale differences.
        if (allocated.compareTo(amount) != 0) {
            throw new ResponseStatusException(
                    BAD_REQUEST,
                    "Zahlungsbetrag und ausgewählte Rechnungspositionen stimmen nicht überein."
            );
        }
        return drafts;
    }

    /**
     * Returns the session's invoice, inserting an OPEN one when none exists, after bringing its
     * lines up to date; it is flushed on creation and again after the sync.
     */
    private Invoice getOrCreate(DeskSession session) {
        var invoice = invoiceRepository.findByDeskSession_Id(session.getId())
                .orElseGet(() -> invoiceRepository.saveAndFlush(Invoice.builder()
                        .deskSession(session)
                        .status(InvoiceStatus.OPEN)
                        .build()));
        synchronizeLines(invoice);
        return invoiceRepository.saveAndFlush(invoice);
    }

    // Once payments exist, existing lines are kept unchanged; only new order items are appended.
    private void synchronizeLines(Invoice invoice) {
        // Only non-cancelled orders count, in creation order, which fixes the line positions.
        var orders = orderRepository.findByDeskSession_IdOrderByCreatedAtAsc(invoice.getDeskSession().getId())
                .stream()
                .filter(order -> order.getStatus() != OrderStatus.CANCELLED)
                .toList();
        var hasPayments = !invoice.getPayments().isEmpty();
        // toMap throws on a repeated key, so each order item must map to at most one invoice line.
        var existing = invoice.getLines()
                .stream()
                .collect(Collectors.toMap(InvoiceLine::getOrderItemId, line -> line));
        // Items whose whole quantity was returned count as gone, just like items of cancelled
        // orders.
        var currentOrderItems = orders.stream()
                .flatMap(order -> order.getItems().stream())
                .filter(item -> item.getQuantity() > item.getReturnedQuantity())
                .map(OrderItem::getId)
                .collect(Collectors.toSet());
        // Without payments, lines whose order item is gone are removed; with payments, no line is
        // removed even if its item was cancelled or returned.
        if (!hasPayments) {
            invoice.getLines().removeIf(line -> !currentOrderItems.contains(line.getOrderItemId()));
        }
        // Position counts only items with an active quantity across all orders, e.g. orders [A1
        // fully returned, A2] and [B1] give A2 position 0 and B1 position 1.
        var position = 0;
        for (var order : orders) {
            for (var item : order.getItems()) {
                // Active quantity is ordered minus returned, never below zero.
                var activeQuantity = Math.max(0, item.getQuantity() - item.getReturnedQuantity());
                if (activeQuantity == 0) {
                    continue;
                }
                // Lines are matched by orderItemId from the map taken before the removal above;
                // removed lines are not in the current item set, so they are never looked up.
                var line = existing.get(item.getId());
                if (line == null) {
                    invoice.addLine(InvoiceLine.builder()
                            .orderItemId(item.getId())
                            .name(item.getName())
                            .unitPrice(money(BigDecimal.valueOf(item.getUnitPrice())))
                            .quantity(activeQuantity)
                            .position(position)
                            .build());
                } else if (!hasPayments) {
                    line.setName(item.getName());
                    line.setUnitPrice(money(BigDecimal.valueOf(item.getUnitPrice())));
                    line.setQuantity(activeQuantity);
                    line.setPosition(position);
                }
                position++;
            }
        }
    }

    /**
     * Builds the DTO from the invoice plus a fresh order query for waiter names; remaining is
     * clamped at zero, and each line reports ordered, paid and open quantities, the open count
     * also clamped at zero.
     */
    private InvoiceResponse response(Invoice invoice) {
        var paidQuantities = paidQuantities(invoice);
        var total = total(invoice);
        var paid = paid(invoice);
        var remaining = total.subtract(paid).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
        var session = invoice.getDeskSession();
        var reservation = session.getReservation();
        // The result is trimmed so a blank first or last name leaves no stray space.
        var reservationName = reservation == null
                ? null
                : "%s %s".formatted(reservation.getFirstName(), reservation.getLastName()).trim();
        // Waiter usernames of the session's orders in creation order, without blanks or
        // duplicates, joined with ", "; empty when no order has a named waiter.
        var waiter = orderRepository.findByDeskSession_IdOrderByCreatedAtAsc(session.getId())
                .stream()
                .map(order -> order.getWaiter() == null ? null : order.getWaiter().getUsername())
                .filter(name -> name != null && !name.isBlank())
                .distinct()
                .collect(Collectors.joining(", "));
        var lines = invoice.getLines()
                .stream()
                .map(line -> {
                    var paidQuantity = paidQuantities.getOrDefault(line.getId(), 0);
                    return new InvoiceLineResponse(
                            line.getId(),
                            line.getOrderItemId(),
                            line.getName(),
                            money(line.getUnitPrice()),
                            line.getQuantity(),
                            paidQuantity,
                            Math.max(0, line.getQuantity() - paidQuantity)
                    );
                })
                .toList();
        var payments = invoice.getPayments()
                .stream()
                .map(payment -> new PaymentResponse(
                        payment.getId(),
                        payment.getMethod(),
                        money(payment.getAmount()),
                        payment.getNote(),
                        payment.getPaidAt(),
                        payment.getAllocations().stream().map(allocation -> new PaymentAllocationResponse(
                                allocation.getInvoiceLine().getId(),
                                allocation.getInvoiceLine().getName(),
                                money(allocation.getInvoiceLine().getUnitPrice()),
                                allocation.getQuantity(),
                                money(allocation.getAmount())
                        )).toList()
                ))
                .toList();

        return new InvoiceResponse(
                invoice.getId(),
                session.getId(),
                session.getDesk().getId(),
                session.getDesk().getName(),
                 waiter,
                reservation != null ? reservation.getId() : null,
                reservationName,
                reservation != null ? reservation.getReservationDate() : null,
                invoice.getStatus(),
                invoice.getCreatedAt(),
                invoice.getPaidAt(),
                total,
                paid,
                remaining,
                lines,
                payments
        );
    }

    /**
     * Sums allocated quantities per invoice line over all payments, e.g. allocations of 1 and 2
     * for the same line give 3; lines never paid are absent and callers default them to 0.
     */
    private Map<UUID, Integer> paidQuantities(Invoice invoice) {
        var quantities = new HashMap<UUID, Integer>();
        invoice.getPayments().forEach(payment -> payment.getAllocations()
                .forEach(allocation -> quantities.merge(
                        allocation.getInvoiceLine().getId(),
                        allocation.getQuantity(),
                        Integer::sum
                )));
        return quantities;
    }

    /**
     * Each line is rounded to cents before summing, so the total equals the sum of the rounded
     * line amounts.
     */
    private BigDecimal total(Invoice invoice) {
        return money(invoice.getLines()
                .stream()
                .map(line -> lineAmount(line, line.getQuantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * Sum of all payment amounts at scale 2; zero when there are no payments.
     */
    private BigDecimal paid(Invoice invoice) {
        return money(invoice.getPayments()
                .stream()
                .map(Payment::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    private BigDecimal lineAmount(InvoiceLine line, int quantity) {
        return money(line.getUnitPrice().multiply(BigDecimal.valueOf(quantity)));
    }

    /**
     * The session-based methods all load the session here, so a missing session is a 404 before
     * any invoice work.
     */
    private DeskSession session(UUID id) {
        return deskSessionRepository.findByIdForUpdate(id)
                .orElseThrow(() -> new ResponseStatusException(NOT_FOUND, "Tischbelegung wurde nicht gefunden."));
    }

    /**
     * Rounds to cents half-up, e.g. 2.345 becomes 2.35 and 2.344 becomes 2.34.
     */
    private BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Blank text becomes null; other text is trimmed.
     */
    private String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Keys are trimmed first, so "  abc " and "abc" are the same key; an empty key or one longer
     * than 100 characters is a 400.
     */
    private String normalizeKey(String value) {
        var key = normalize(value);
        if (key == null || key.length() > 100) {
            throw new ResponseStatusException(BAD_REQUEST, "Ein gültiger Idempotency-Key ist erforderlich.");
        }
        return key;
    }

    /**
     * The kitchen channel gets the session id, the desk channel the desk id of the re-read
     * session; the desk event is skipped if the session cannot be found.
     */
    private void publishSessionClosed(UUID deskSessionId) {
        var event = new DeskSessionClosedEvent(deskSessionId);
        realtimePublisher.publishKitchen("desk_session.closed", event);
        deskSessionRepository.findById(deskSessionId)
                .ifPresent(session -> realtimePublisher.publishDesk(
                        "desk_session.closed",
                        new DeskChangedEvent(session.getDesk().getId())
                ));
    }

    /**
     * A planned allocation before it becomes a PaymentAllocation: the line, the number of pieces
     * and their rounded amount.
     */
    private record AllocationDraft(InvoiceLine line, int quantity, BigDecimal amount) {
    }
}
