/*
 * Spring Data JPA repository for ReceiptTemplate keyed by Long, with only the inherited CRUD
 * methods.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.ReceiptTemplate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReceiptTemplateRepository extends JpaRepository<ReceiptTemplate, Long> {
}
