/*
 * JPA entity in desk_sessions that ties each session to exactly one desk and, optionally, to the
 * user who opened it and a reservation.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A desk occupied from openedAt until closedAt; open while closedAt is null. */
@Entity
@Table(name = "desk_sessions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeskSession {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * optional = false makes the desk required, so a session cannot be saved without one.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Desk desk;

    private String lastName;
    private String note;
    /**
     * Nothing here fills openedAt or closedAt, unlike the Hibernate timestamps on Desk; the code
     * that opens or closes a session sets them.
     */
    private Instant openedAt;
    private Instant closedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    private User openedBy;

    @ManyToOne(fetch = FetchType.LAZY)
    private Reservation reservation;
}
