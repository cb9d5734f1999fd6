/*
 * Flattens a desk entity and an optional open session into one response. from(Desk) delegates with
 * a null session, so every occupancy field comes out false or null. from(Desk, DeskSession) fills
 * the occupancy fields from the session and its reservation, and occupiedFor picks the occupant
 * name shown.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.dtos.UserResponse.UserRef;
import io.caldabex.apps.tresen.models.Desk;
import io.caldabex.apps.tresen.models.DeskSession;

import java.time.Instant;
import java.util.UUID;

public record DeskResponse(
        UUID id,
        String name,
        String location,
        String note,
        double maxSeats,
        double currentSeats,
        boolean available,
        FileUploadResponse picture,
        boolean occupied,
        Instant occupiedSince,
        String occupiedFor,
        String occupiedNote,
        UUID activeSessionId,
        UUID reservationId,
        Instant createdAt,
        Instant updatedAt,
        UserRef createdBy,
        UserRef updatedBy
) {
    public static DeskResponse from(Desk d) {
        return from(d, null);
    }

    /**
     * A non-null session marks the desk occupied; reservationId is set only when that session also
     * has a reservation, and picture is null when the desk has none.
     */
    public static DeskResponse from(Desk d, DeskSession activeSession) {
        return new DeskResponse(
                d.getId(),
                d.getName(),
                d.getLocation(),
                d.getNote(),
                d.getMaxSeats(),
                d.getCurrentSeats(),
                d.isAvailable(),
                d.getPicture() == null ? null : FileUploadResponse.from(d.getPicture()),
                activeSession != null,
                activeSession != null ? activeSession.getOpenedAt() : null,
                activeSession != null ? occupiedFor(activeSession) : null,
                activeSession != null ? activeSession.getNote() : null,
                activeSession != null ? activeSession.getId() : null,
                activeSession != null && activeSession.getReservation() != null
                        ? activeSession.getReservation().getId()
                        : null,
                d.getCreatedAt(),
                d.getUpdatedAt(),
                UserRef.from(d.getCreatedBy()),
                UserRef.from(d.getUpdatedBy())
        );
    }

    /**
     * Without a reservation, returns the session's last name unchanged; otherwise joins the
     * reservation's first and last names with a space and trims, so an empty first name with last
     * name "Meyer" yields "Meyer".
     */
    private static String occupiedFor(DeskSession session) {
        if (session.getReservation() == null) {
            return session.getLastName();
        }
        return (session.getReservation().getFirstName() + " " + session.getReservation().getLastName()).trim();
    }
}
