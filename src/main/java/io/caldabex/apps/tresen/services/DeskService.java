/*
 * Manages desks and the sessions during which a desk is occupied. It publishes a realtime desk
 * event after each create, update, delete, session open and session close. Desk writes record the
 * current user from UserService as creator or updater. reserve and release both load the desk
 * through findByIdForUpdate first, and only then look up the active session (one whose closedAt is
 * null) with findActiveByDeskForUpdate. Opening a session on a desk that has a reservation today
 * requires a matching last name, and closing is refused while non-cancelled orders exist for the
 * session.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateDeskRequest;
import io.caldabex.apps.tresen.dtos.DeskChangedEvent;
import io.caldabex.apps.tresen.dtos.desks.DeskReserveRequest;
import io.caldabex.apps.tresen.models.Desk;
import io.caldabex.apps.tresen.models.DeskSession;
import io.caldabex.apps.tresen.models.FileAsset;
import io.caldabex.apps.tresen.models.OrderStatus;
import io.caldabex.apps.tresen.models.Reservation;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.DeskRepository;
import io.caldabex.apps.tresen.repositories.DeskSessionRepository;
import io.caldabex.apps.tresen.repositories.FileAssetRepository;
import io.caldabex.apps.tresen.repositories.OrderRepository;

import jakarta.transaction.Transactional;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class DeskService {

    private final DeskRepository deskRepository;
    private final DeskSessionRepository deskSessionRepository;
    private final OrderRepository orderRepository;
    private final FileAssetRepository fileAssetRepository;
    private final UserService userService;
    private final ReservationService reservationService;
    private final RealtimePublisher realtimePublisher;

    @Transactional
    public Desk create(CreateDeskRequest req) {
        User current = userService.getCurrentUser();
        // A null pictureId leaves the desk without a picture; any other id must point to a
        // DESK-scoped asset, or the call fails before anything is saved.
        FileAsset picture = resolvePicture(req.pictureId(), FileAsset.Scope.DESK);
        // When the request leaves available null, a new desk starts as available.
        Desk desk = deskRepository.save(
                Desk.builder()
                        .name(req.name())
                        .location(req.location())
                        .note(req.note())
                        .picture(picture)
                        .maxSeats(req.maxSeats())
                        .available(req.available() != null ? req.available() : true)
                        .createdBy(current)
                        .updatedBy(current)
                        .build()
        );
        // The event carries the generated id, so it can only be sent after save has assigned it.
        realtimePublisher.publishDesk("desk.created", new DeskChangedEvent(desk.getId()));
        return desk;
    }

    /**
     * Throws NoSuchElementException when no desk has this id, unlike reserve and release, which
     * answer with a 404 ResponseStatusException.
     */
    public Desk get(UUID id) {
        return deskRepository.findById(id).orElseThrow();
    }

    public List<Desk> getAll() {
        return deskRepository.getAll();
    }

    public Optional<DeskSession> getActiveSession(Desk desk) {
        return deskSessionRepository.findByDeskAndClosedAtIsNull(desk);
    }

    // True, wenn an diesem Tisch für heute eine Reservierung existiert
    public boolean hasReservationToday(UUID deskId) {
        return reservationService.hasDeskReservationToday(deskId);
    }

    public Optional<DeskSession> getActiveSession(UUID deskId) {
        return deskSessionRepository.findByDesk_IdAndClosedAtIsNull(deskId);
    }

    /**
     * Maps desk id to active session for a batch of desks in one query; null or empty input
     * returns an empty immutable map without querying.
     */
    public Map<UUID, DeskSession> getActiveSessionsByDeskId(List<UUID> deskIds) {
        if (deskIds == null || deskIds.isEmpty()) return Map.of();
        // If the query returns two sessions for the same desk, the merge function keeps the first
        // one instead of letting toMap throw IllegalStateException.
        return deskSessionRepository.findActiveForDesks(deskIds).stream()
                .collect(Collectors.toMap(
                        s -> s.getDesk().getId(),
                        Function.identity(),
                        (a, b) -> a
                ));
    }

    @Transactional
    public Desk update(UUID id, CreateDeskRequest req) {
        Desk desk = get(id);
        desk.setName(req.name());
        desk.setLocation(req.location());
        desk.setNote(req.note());
        // Every update replaces the picture, so omitting pictureId removes an existing picture.
        desk.setPicture(resolvePicture(req.pictureId(), FileAsset.Scope.DESK));
        desk.setMaxSeats(req.maxSeats());
        // Unlike create, a null available keeps the current flag, so a closed desk stays closed.
        desk.setAvailable(req.available() != null ? req.available() : desk.isAvailable());
        desk.setUpdatedBy(userService.getCurrentUser());
        Desk saved = deskRepository.save(desk);
        realtimePublisher.publishDesk("desk.updated", new DeskChangedEvent(saved.getId()));
        return saved;
    }

    @Transactional
    public void delete(UUID id) {
        deskRepository.deleteById(id);
        realtimePublisher.publishDesk("desk.deleted", new DeskChangedEvent(id));
    }

    /**
     * Checks run in this order: desk exists (404), desk available (409), no open session (409),
     * then the check against today's reservations.
     */
    @Transactional
    public DeskSession reserve(UUID id, DeskReserveRequest req) {
        Desk desk = deskRepository.findByIdForUpdate(id)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.NOT_FOUND, "Tisch wurde nicht gefunden."
                ));

        User current = userService.getCurrentUser();

        // Schutz: Tisch muss frei sein (nach Lock erneut pruefen - kein Double-Booking)
        if (!desk.isAvailable()) {
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT, "Dieser Tisch ist aktuell nicht verfügbar."
            );
        }

        // Any existing open session aborts with 409, so this method never opens a second session
        // on an occupied desk.
        deskSessionRepository.findActiveByDeskForUpdate(desk).ifPresent(s -> {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Tisch ist bereits belegt.");
        });

        // Prüfen, ob für den Tisch heute eine Reservierung vorliegt
        List<Reservation> todays = reservationService.findReservationsForDeskToday(desk);

        // Stays null when the desk has no reservation today, so walk-in sessions carry no
        // reservation.
        Reservation matched = null;
        if (!todays.isEmpty()) {
            // Eine Reservierung liegt vor -> Nachname ist Pflicht und muss passen
            String lastName = req.lastName() == null ? null : req.lastName().trim();
            if (lastName == null || lastName.isEmpty()) {
                throw new ResponseStatusException(
                        HttpStatus.BAD_REQUEST,
                        "Für diesen Tisch liegt heute eine Reservierung vor. " +
                                "Bitte Nachname zur Verifikation eingeben."
                );
            }
            // For example, the input " Meier " is trimmed to "Meier" before matching; a blank name
            // has already failed with 400, and a name that does not match fails here with 409.
            matched = reservationService.matchReservation(desk, lastName).orElse(null);
            if (matched == null) {
                throw new ResponseStatusException(
                        HttpStatus.CONFLICT,
                        "Reservierter Nachname stimmt nicht überein."
                );
            }
        }
        // Stores the last name from the matched reservation if there is one, otherwise the trimmed
        // request name, which may be null for a walk-in.
        DeskSession session = DeskSession.builder()
                .desk(desk)
                .lastName(matched != null ? matched.getLastName()
                        : (req.lastName() != null ? req.lastName().trim() : null))
                .note(req.note())
                .openedAt(Instant.now())
                .openedBy(current)
                .reservation(matched)
                .build();

        DeskSession saved = deskSessionRepository.save(session);
        realtimePublisher.publishDesk("desk_session.opened", new DeskChangedEvent(desk.getId()));
        return saved;
    }

    @Transactional
    public DeskSession release(UUID deskId) {
        Desk desk = deskRepository.findByIdForUpdate(deskId)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.NOT_FOUND, "Tisch wurde nicht gefunden."
                ));

        DeskSession session = deskSessionRepository
                .findActiveByDeskForUpdate(desk)
                .orElseThrow(() -> new ResponseStatusException(
                        HttpStatus.NOT_FOUND, "Es existiert keine aktive Belegung für diesen Tisch."
                ));

        // Offene (nicht stornierte) Bestellungen blockieren das Freigeben
        if (orderRepository.existsByDeskSession_IdAndStatusNot(session.getId(), OrderStatus.CANCELLED)) {
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT,
                    "Für diesen Tisch bestehen noch offene Bestellungen. Bitte zuerst die Rechnung begleichen."
            );
        }

        // Closing only sets closedAt and keeps the row; the active-session lookups, which filter
        // on a null closedAt, stop returning it.
        session.setClosedAt(Instant.now());
        DeskSession saved = deskSessionRepository.save(session);
        realtimePublisher.publishDesk("desk_session.closed", new DeskChangedEvent(desk.getId()));
        return saved;
    }

    /**
     * Accepts an asset only when its scope equals expectedScope; a missing asset and a wrong scope
     * raise the same IllegalArgumentException.
     */
    private FileAsset resolvePicture(UUID pictureId, FileAsset.Scope expectedScope) {
        if (pictureId == null) return null;
        return fileAssetRepository.findById(pictureId)
                .filter(asset -> asset.getScope() == expectedScope)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Das Tischbild wurde nicht gefunden oder hat den falschen Dateityp."
                ));
    }
}
