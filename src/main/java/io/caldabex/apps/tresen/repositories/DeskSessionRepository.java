/*
 * Reads and locks desk sessions; a session counts as active while closedAt is null. The plain
 * finders fetch the reservation in the same query. The ForUpdate finders do not fetch it and take
 * a pessimistic write lock, so they need a running transaction, and the lock is held until that
 * transaction ends.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Desk;
import io.caldabex.apps.tresen.models.DeskSession;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DeskSessionRepository extends JpaRepository<DeskSession, UUID> {
    /**
     * The Optional result expects at most one open session per desk; if more than one matches,
     * Spring Data throws rather than picking one.
     */
    @Query("select s from DeskSession s left join fetch s.reservation where s.desk = :desk and s.closedAt is null")
    Optional<DeskSession> findByDeskAndClosedAtIsNull(@Param("desk") Desk desk);

    @Query("select s from DeskSession s left join fetch s.reservation where s.desk.id = :deskId and s.closedAt is null")
    Optional<DeskSession> findByDesk_IdAndClosedAtIsNull(@Param("deskId") UUID deskId);

    /**
     * PESSIMISTIC_WRITE makes two transactions that lock the same desk's active session run one
     * after the other instead of both reading it at once.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from DeskSession s where s.desk = :desk and s.closedAt is null")
    Optional<DeskSession> findActiveByDeskForUpdate(@Param("desk") Desk desk);

    /**
     * Locks by id whether the session is open or closed.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from DeskSession s where s.id = :id")
    Optional<DeskSession> findByIdForUpdate(@Param("id") UUID id);

    /** Active sessions for many desks at once, in a single query. */
    @Query("select s from DeskSession s left join fetch s.reservation where s.closedAt is null and s.desk.id in :deskIds")
    List<DeskSession> findActiveForDesks(@Param("deskIds") List<UUID> deskIds);

    /** All sessions (active and closed) tied to a reservation, fetched with their desk. */
    @Query("select s from DeskSession s join fetch s.desk where s.reservation.id = :reservationId order by s.desk.name asc")
    List<DeskSession> findForReservation(@Param("reservationId") UUID reservationId);
}
