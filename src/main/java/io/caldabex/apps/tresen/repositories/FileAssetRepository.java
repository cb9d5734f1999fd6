/*
 * Spring Data JPA repository for FileAsset keyed by UUID, with only the inherited CRUD methods.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.FileAsset;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FileAssetRepository extends JpaRepository<FileAsset, UUID> {
}
