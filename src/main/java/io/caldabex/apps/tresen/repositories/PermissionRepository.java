/*
 * Permissions keyed by UUID, looked up or checked for existence by exact name.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Permission;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PermissionRepository extends JpaRepository<Permission, UUID> {
    Optional<Permission> findByName(String name);
    boolean existsByName(String name);
}
