/*
 * Spring Data repository for Desk keyed by UUID. It adds a listing ordered by name and a lookup
 * that locks the desk row for writing.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Desk;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DeskRepository extends JpaRepository<Desk, UUID> {

    /**
     * Sorts by name ascending, where the inherited findAll gives no defined order.
     */
    @Query("select d from Desk d order by d.name asc")
    List<Desk> getAll();

    /**
     * The PESSIMISTIC_WRITE row lock lasts until the transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select d from Desk d where d.id = :id")
    Optional<Desk> findByIdForUpdate(@Param("id") UUID id);
}
