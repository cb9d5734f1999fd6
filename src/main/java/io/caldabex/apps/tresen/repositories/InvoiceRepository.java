/*
 * Invoices looked up through deskSession.id, with an existence check by session and the full list
 * ordered newest first.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Invoice;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InvoiceRepository extends JpaRepository<Invoice, UUID> {
    /**
     * Optional means at most one invoice per session is expected; more than one makes the query
     * throw.
     */
    Optional<Invoice> findByDeskSession_Id(UUID deskSessionId);

    boolean existsByDeskSession_Id(UUID deskSessionId);

    List<Invoice> findAllByOrderByCreatedAtDesc();
}
