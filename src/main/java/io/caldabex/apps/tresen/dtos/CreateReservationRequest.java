/*
 * Reservation input requiring non-blank first and last names of up to 64 characters, a reservation
 * instant and a non-null desk id set, which may still be empty.
 */
package io.caldabex.apps.tresen.dtos;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

public record CreateReservationRequest(
        @NotBlank @Size(min = 1, max = 64) String firstName,
        @NotBlank @Size(min = 1, max = 64) String lastName,
        @NotNull Instant reservationDate,
        @NotNull Set<UUID> deskIds
) {
}
