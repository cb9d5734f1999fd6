/*
 * Persists the issued refresh tokens of each user by hash, with an expiry, a revoked flag, the id
 * of another token and a creation time.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/** A refresh token, kept only as its hash; its id is the token's jti. */
@Entity
@Table(name = "refresh_tokens")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RefreshToken {

    /**
     * Assigned by the caller, not generated, so a token can only be saved with its id set.
     */
    @Id
    private UUID id;

    private UUID userId;

    /**
     * Unique, so findByTokenHash finds at most one row.
     */
    @Column(unique = true, nullable = false)
    private String tokenHash;

    private Instant expiresAt;
    /**
     * revokeAllByUserId sets this for every unrevoked token of a user in one statement.
     */
    private boolean revoked;
    private UUID replacedById;

    @CreationTimestamp
    private Instant createdAt;
}
