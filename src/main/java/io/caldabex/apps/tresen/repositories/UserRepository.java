/*
 * Users keyed by UUID, looked up or checked for existence by exact username.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.User;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, UUID> {
    Optional<User> findByUsername(String username);
    boolean existsByUsername(String username);
}
