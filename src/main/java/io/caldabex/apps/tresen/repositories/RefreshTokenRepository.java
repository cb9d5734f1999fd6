/*
 * Spring Data repository for refresh tokens: it finds one by its stored hash and revokes all of a
 * user's active tokens in a single update.
 */
package io.caldabex.apps.tresen.repositories;

import io.caldabex.apps.tresen.models.RefreshToken;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RefreshTokenRepository extends JpaRepository<RefreshToken, UUID> {

    Optional<RefreshToken> findByTokenHash(String tokenHash);

    /**
     * Flushes pending changes before the bulk update and clears the persistence context after it,
     * so entities loaded earlier are not read with a stale revoked flag. Returns the number of
     * tokens changed; tokens already revoked are excluded.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update RefreshToken t set t.revoked = true where t.userId = :userId and t.revoked = false")
    int revokeAllByUserId(@Param("userId") UUID userId);
}
