/*
 * Creates, changes, deletes and looks up table reservations, each tied to one or more desks, and
 * after each change publishes a desk event for every desk involved. Desk ids from a request go
 * through resolveDesks, which rejects an empty set or one with unknown ids. The "today" lookups
 * build a window in the business-day zone from BusinessDayService, and matchReservation builds on
 * them to find a reservation by last name.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateReservationRequest;
import io.caldabex.apps.tresen.dtos.DeskChangedEvent;
import io.caldabex.apps.tresen.models.Desk;
import io.caldabex.apps.tresen.models.Reservation;
import io.caldabex.apps.tresen.repositories.DeskRepository;
import io.caldabex.apps.tresen.repositories.ReservationRepository;

import jakarta.transaction.Transactional;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReservationService {

    /**
     * Same zone as BusinessDayService, so "today" here means the same day there.
     */
    private static final ZoneId APP_ZONE = BusinessDayService.ZONE;

    private final ReservationRepository reservationRepository;
    private final DeskRepository deskRepository;
    private final UserService userService;
    private final RealtimePublisher realtimePublisher;

    @Transactional
    public List<Reservation> getAllReservations() {
        return reservationRepository.findAll();
    }

    @Transactional
    public Reservation create(CreateReservationRequest req) {
        // The current user is recorded as both creator and last updater.
        var current = userService.getCurrentUser();
        var desks = resolveDesks(req.deskIds());
        var reservation = reservationRepository.save(Reservation.builder()
            .firstName(req.firstName())
            .lastName(req.lastName())
            .reservationDate(req.reservationDate())
            .desks(desks)
            .createdBy(current)
            .updatedBy(current)
            .build());
        // Events use the desks of the saved entity and are sent only after the save has succeeded.
        publishDeskChanges(reservation.getDesks(), "reservation.updated");
        return reservation;
    }

    /**
     * Not transactional on its own; an unknown id throws NoSuchElementException from orElseThrow,
     * which update and delete pass on.
     */
    public Reservation get(UUID id) {
        return reservationRepository.findById(id).orElseThrow();
    }

    @Transactional
    public Reservation update(UUID id, CreateReservationRequest req) {
        var reservation = get(id);
        // Copied before setDesks replaces the list, so the old desks can still be notified.
        // Example: moving from desk A to desk B publishes for A, then for B; a desk in both lists
        // gets two events.
        var previousDesks = new ArrayList<>(reservation.getDesks());
        reservation.setFirstName(req.firstName());
        reservation.setLastName(req.lastName());
        reservation.setReservationDate(req.reservationDate());
        reservation.setDesks(resolveDesks(req.deskIds()));
        // updatedAt is set here by hand; create leaves it to the entity's own defaults.
        reservation.setUpdatedAt(Instant.now());
        reservation.setUpdatedBy(userService.getCurrentUser());
        var saved = reservationRepository.save(reservation);
        publishDeskChanges(previousDesks, "reservation.updated");
        publishDeskChanges(saved.getDesks(), "reservation.updated");
        return saved;
    }

    @Transactional
    public void delete(UUID id) {
        // Loaded before deleting so its desks are still known for the events sent afterwards.
        var reservation = get(id);
        reservationRepository.deleteById(id);
        publishDeskChanges(reservation.getDesks(), "reservation.deleted");
    }

    /** Reservations for {@code desk}, today in the app timezone. */
    public List<Reservation> findReservationsForDeskToday(Desk desk) {
        return findReservationsForDeskToday(desk.getId());
    }

    /** Reservations for a desk, today in the app timezone. */
    public List<Reservation> findReservationsForDeskToday(UUID deskId) {
        // The window runs from midnight today to midnight tomorrow in APP_ZONE, turned into
        // instants for the repository query.
        var from = LocalDate.now(APP_ZONE).atStartOfDay(APP_ZONE).toInstant();
        var to = LocalDate.now(APP_ZONE).plusDays(1).atStartOfDay(APP_ZONE).toInstant();
        return reservationRepository.findForDeskBetween(deskId, from, to);
    }

    /** A desk is reserved today when any reservation exists for it today. */
    public boolean hasDeskReservationToday(Desk desk) {
        return !findReservationsForDeskToday(desk).isEmpty();
    }

    /** A desk is reserved today when any reservation exists for it today. */
    public boolean hasDeskReservationToday(UUID deskId) {
        return !findReservationsForDeskToday(deskId).isEmpty();
    }

    /**
     * Find a reservation on {@code desk} for today whose last name matches
     * {@code lastName}. Match is on the last name alone (first name is ignored),
     * case-insensitive, after trim.
     */
    public Optional<Reservation> matchReservation(Desk desk, String lastName) {
        // Null or blank names return empty without querying; when several reservations match, the
        // first in the repository's order wins.
        if (lastName == null) return Optional.empty();
        var needle = lastName.trim();
        if (needle.isEmpty()) return Optional.empty();
        return findReservationsForDeskToday(desk).stream()
            .filter(r -> r.getLastName() != null
                && r.getLastName().trim().equalsIgnoreCase(needle))
            .findFirst();
    }

    private List<Desk> resolveDesks(Set<UUID> ids) {
        // A null or empty set is rejected before any query.
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("At least one desk must be selected");
        }
        var desks = deskRepository.findAllById(ids);
        // findAllById returns only the desks it finds, and a Set has no duplicates, so a size
        // mismatch means an unknown id, e.g. 3 ids with 2 found throws.
        if (desks.size() != ids.size()) {
            throw new IllegalArgumentException("One or more desks could not be found");
        }
        // Copied into a new ArrayList that is later set on the reservation.
        return new ArrayList<>(desks);
    }

    private void publishDeskChanges(List<Desk> desks, String type) {
        // One event per desk, each carrying only the desk id.
        desks.forEach(desk -> realtimePublisher.publishDesk(type, new DeskChangedEvent(desk.getId())));
    }
}
