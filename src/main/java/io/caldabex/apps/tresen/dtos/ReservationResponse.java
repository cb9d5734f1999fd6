/*
 * Response view of a reservation, with each of its desks converted through
 * DeskResponse.from(Desk).
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.dtos.UserResponse.UserRef;
import io.caldabex.apps.tresen.models.Reservation;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record ReservationResponse(
        UUID id,
        String firstName,
        String lastName,
        Instant reservationDate,
        List<DeskResponse> desks,
        Instant createdAt,
        Instant updatedAt,
        UserRef createdBy,
        UserRef updatedBy
) {
    /**
     * Desks are mapped without a session, so their occupancy fields are always false or null here;
     * a null desk collection becomes an empty list.
     */
    public static ReservationResponse from(Reservation r) {
        return new ReservationResponse(
                r.getId(),
                r.getFirstName(),
                r.getLastName(),
                r.getReservationDate(),
                r.getDesks() == null ? List.of() : r.getDesks().stream().map(DeskResponse::from).toList(),
                r.getCreatedAt(),
                r.getUpdatedAt(),
                UserRef.from(r.getCreatedBy()),
                UserRef.from(r.getUpdatedBy())
        );
    }
}
