/*
 * Roles keyed by UUID, looked up or checked for existence by exact name.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.Role;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<Role, UUID> {
    Optional<Role> findByName(String name);

    boolean existsByName(String name);
}
