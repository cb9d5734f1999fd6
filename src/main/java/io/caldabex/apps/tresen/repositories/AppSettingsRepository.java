/*
 * Spring Data JPA repository for AppSettings keyed by Long, with only the inherited CRUD methods.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.AppSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppSettingsRepository extends JpaRepository<AppSettings, Long> {
}
