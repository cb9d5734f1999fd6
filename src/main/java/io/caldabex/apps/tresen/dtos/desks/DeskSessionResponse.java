/*
 * Flattens a DeskSession into a response, reducing the desk and reservation to their ids and the
 * opener to a UserRef.
 */
package io.caldabex.apps.tresen.dtos.desks;

import io.caldabex.apps.tresen.dtos.UserResponse;
import io.caldabex.apps.tresen.models.DeskSession;

import java.time.Instant;
import java.util.UUID;

public record DeskSessionResponse(
    UUID id,
    UUID deskId,
    String lastName,
    String note,
    Instant openedAt,
    Instant closedAt,
    UserResponse.UserRef openedBy,
    UUID reservationId
) {
    /**
     * A null session maps to null, and a missing desk, reservation or opener yields null in that
     * field instead of an exception.
     */
    public static DeskSessionResponse from(DeskSession s) {
        if (s == null) return null;
        return new DeskSessionResponse(
            s.getId(),
            s.getDesk() != null ? s.getDesk().getId() : null,
            s.getLastName(),
            s.getNote(),
            s.getOpenedAt(),
            s.getClosedAt(),
            UserResponse.UserRef.from(s.getOpenedBy()),
            s.getReservation() != null ? s.getReservation().getId() : null
        );
    }
}
