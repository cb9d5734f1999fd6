/*
 * Bills an event reservation as a whole by combining the invoices of every desk session linked to
 * it. Each read fetches the reservation, loads its sessions and asks InvoiceService for one
 * invoice per session; response then sums the totals and payments. pay settles the whole
 * outstanding sum at once. It splits the event payment into one InvoiceService payment per invoice
 * that still has money owed, each under a key derived from the caller's idempotency key and the
 * session id.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateEventPaymentRequest;
import io.caldabex.apps.tresen.dtos.CreatePaymentRequest;
import io.caldabex.apps.tresen.dtos.EventInvoiceResponse;
import io.caldabex.apps.tresen.dtos.InvoiceResponse;
import io.caldabex.apps.tresen.models.DeskSession;
import io.caldabex.apps.tresen.models.InvoiceStatus;
import io.caldabex.apps.tresen.models.Reservation;
import io.caldabex.apps.tresen.repositories.DeskSessionRepository;
import io.caldabex.apps.tresen.repositories.ReservationRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class EventBillingService {

    private final ReservationRepository reservationRepository;
    private final DeskSessionRepository deskSessionRepository;
    private final InvoiceService invoiceService;

    @Transactional
    public EventInvoiceResponse getForReservation(UUID reservationId) {
        Reservation reservation = getReservation(reservationId);
        return response(reservation, invoices(sessionsForReservation(reservationId)));
    }

    /**
     * Checks run in this order: key (400), reservation (404), nothing owed (returns the current
     * state), no open session (409), amount mismatch (409); only after all of them are payments
     * made.
     */
    @Transactional
    public EventInvoiceResponse pay(UUID reservationId,
                                    String idempotencyKey,
                                    CreateEventPaymentRequest request) {
        // The key is validated first, so a blank key is rejected even when nothing is owed.
        String key = normalizeKey(idempotencyKey);
        Reservation reservation = getReservation(reservationId);

        List<DeskSession> sessions = sessionsForReservation(reservationId);
        List<InvoiceResponse> current = invoices(sessions);
        BigDecimal remaining = current.stream()
                .map(InvoiceResponse::remaining)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // A fully paid event returns the current summary, so repeating a completed payment does
        // not fail.
        if (remaining.signum() == 0) {
            return response(reservation, current);
        }

        // Ohne aktive Tischbelegung gibt es noch nicht die fuer eine Zahlung
        // noetige Session.
        if (sessions.stream().noneMatch(session -> session.getClosedAt() == null)) {
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT,
                    "Für dieses Event sind keine aktiven Tischbelegungen vorhanden."
            );
        }

        // The amount is rounded to two places with HALF_UP and must equal the summed remainder;
        // for example, 12.345 becomes 12.35 and matches a remainder of 12.35. compareTo ignores
        // scale, so a remainder of 12.350 also matches.
        BigDecimal amount = money(request.amount());
        if (amount.compareTo(remaining) != 0) {
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT,
                    "Der Zahlungsbetrag muss dem offenen Eventbetrag entsprechen."
            );
        }

        // Each invoice with money outstanding is paid exactly its remainder, so the per-invoice
        // payments add up to the checked amount; invoices with nothing outstanding go to
        // closeIfEmpty instead.
        for (InvoiceResponse invoice : current) {
            if (invoice.remaining().signum() > 0) {
                invoiceService.pay(
                        invoice.deskSessionId(),
                        paymentKey(key, invoice.deskSessionId()),
                        new CreatePaymentRequest(
                                request.method(),
                                invoice.remaining(),
                                request.note(),
                                null
                        )
                );
            } else {
                invoiceService.closeIfEmpty(invoice.deskSessionId());
            }
        }

        // The invoices are fetched again after paying, so the response shows the updated amounts.
        return response(reservation, invoices(sessions));
    }

    private List<DeskSession> sessionsForReservation(UUID reservationId) {
        return deskSessionRepository.findForReservation(reservationId);
    }

    private List<InvoiceResponse> invoices(List<DeskSession> sessions) {
        return sessions.stream()
                .map(session -> invoiceService.getForSession(session.getId()))
                .toList();
    }

    private EventInvoiceResponse response(Reservation reservation,
                                          List<InvoiceResponse> invoices) {
        BigDecimal total = money(invoices.stream()
                .map(InvoiceResponse::total)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        BigDecimal paid = money(invoices.stream()
                .map(InvoiceResponse::paid)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        // Counts invoices whose status is not PAID; for example, three sessions with one paid
        // invoice give 2. The field before it holds the reservation's total desk count instead.
        int activeDeskCount = invoices.stream()
                .filter(invoice -> invoice.status() != InvoiceStatus.PAID)
                .map(InvoiceResponse::deskSessionId)
                .toList()
                .size();

        // The outstanding amount is total minus paid, clamped at zero, so a total of 40.00 with
        // 45.00 paid reports 0.00.
        return new EventInvoiceResponse(
                reservation.getId(),
                (reservation.getFirstName() + " " + reservation.getLastName()).trim(),
                reservation.getReservationDate(),
                reservation.getDesks().size(),
                activeDeskCount,
                total,
                paid,
                money(total.subtract(paid).max(BigDecimal.ZERO)),
                invoices
        );
    }

    private Reservation getReservation(UUID id) {
        return reservationRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.NOT_FOUND,
                        "Eventreservierung wurde nicht gefunden."
                ));
    }

    private String normalizeKey(String value) {
        String key = value == null ? null : value.trim();
        // Keys longer than 100 characters after trimming are rejected with 400.
        if (key == null || key.isBlank() || key.length() > 100) {
            throw new ResponseStatusException(
                    HttpStatus.BAD_REQUEST,
                    "Ein gültiger Idempotency-Key ist erforderlich."
            );
        }
        return key;
    }

    /**
     * nameUUIDFromBytes always yields the same type-3 UUID for the same input. A retried event
     * payment with the same key therefore passes identical per-session keys to invoiceService.pay,
     * while different sessions get different keys.
     */
    private String paymentKey(String eventKey, UUID sessionId) {
        return UUID.nameUUIDFromBytes(
                (eventKey + ":" + sessionId).getBytes(StandardCharsets.UTF_8)
        ).toString();
    }

    /**
     * Rounds to cents with HALF_UP, so 1.005 becomes 1.01.
     */
    private BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
