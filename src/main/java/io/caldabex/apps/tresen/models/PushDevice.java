/*
 * Persists one push registration per token: the owning user's id, the token, its platform and an
 * enabled flag. It has accessors and a no-argument constructor but no builder.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A phone's push token, registered by the user logged in on it. */
@Entity
@Table(name = "push_devices")
@Getter
@Setter
@NoArgsConstructor
public class PushDevice {

    public enum Platform {
        ANDROID,
        IOS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * Only the user's id is stored, not a relation, so JPA loads no User with it.
     */
    private UUID userId;

    /**
     * Unique, so one token maps to at most one row, of up to 4096 characters.
     */
    @Column(unique = true, nullable = false, length = 4096)
    private String token;

    /**
     * Stored by constant name, so reordering the enum leaves saved rows valid.
     */
    @Enumerated(EnumType.STRING)
    private Platform platform;

    private boolean enabled;
}
