/*
 * Persists a login account: a unique username, a password hash, enabled and locked flags, eagerly
 * loaded roles, audit timestamps, a last login time and the users who created and last changed it.
 * CustomUserDetailsService maps it to Spring Security's user, and ServerManagementService
 * re-hashes the seeded admin's password.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(name = "users")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(unique = true, nullable = false)
    private String username;

    /**
     * Holds the encoded password; ServerManagementService sets it from PasswordEncoder output.
     */
    private String passwordHash;
    /**
     * Both flags are passed to Spring Security as disabled (negated) and accountLocked.
     */
    private boolean enabled;
    private boolean locked;

    /**
     * Eager, so the roles are loaded with the user; Builder.Default keeps the set non-null for
     * builder-made users.
     */
    @Builder.Default
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_roles")
    private Set<Role> roles = new HashSet<>();

    @CreationTimestamp
    private Instant createdAt;
    @UpdateTimestamp
    private Instant updatedAt;
    /**
     * Hibernate does not set this, unlike the two timestamps above.
     */
    private Instant lastLogin;

    /**
     * Self-references that are optional and loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private User createdBy;
    @ManyToOne(fetch = FetchType.LAZY)
    private User updatedBy;
}
