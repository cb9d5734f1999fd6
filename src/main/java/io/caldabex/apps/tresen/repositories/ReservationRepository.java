/*
 * Reservations keyed by UUID, listed whole or by a reservationDate window. Windows are half-open:
 * from is included and to is left out, so midnight to next midnight covers one day without
 * overlapping the next.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Reservation;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ReservationRepository extends JpaRepository<Reservation, UUID> {
    /**
     * Returns the same rows as the inherited findAll.
     */
    @Query("SELECT r FROM Reservation r")
    List<Reservation> getAll();

    @Query("SELECT r FROM Reservation r WHERE r.reservationDate >= :from AND r.reservationDate < :to")
    List<Reservation> findInRange(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * Joins through the desks collection to filter by one desk; DISTINCT keeps each reservation to
     * a single row.
     */
    @Query("SELECT DISTINCT r FROM Reservation r JOIN r.desks d WHERE d.id = :deskId AND r.reservationDate >= :from AND r.reservationDate < :to")
    List<Reservation> findForDeskBetween(@Param("deskId") UUID deskId, @Param("from") Instant from, @Param("to") Instant to);
}
