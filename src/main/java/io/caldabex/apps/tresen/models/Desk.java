/*
 * JPA entity for a desk in the desks table, with seat counts, availability, an optional picture
 * and audit fields. Hibernate fills the two timestamps, while createdBy and updatedBy are plain
 * associations that the code saving the desk has to set.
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

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(name = "desks")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Desk {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    private String name;
    private String location;
    private String note;

    /**
     * Loaded lazily, so reading the picture outside an open persistence context can fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private FileAsset picture;

    private double maxSeats;
    private double currentSeats;
    private boolean available;

    /**
     * Hibernate sets createdAt on insert and updatedAt on each update of the row.
     */
    @CreationTimestamp
    private Instant createdAt;
    @UpdateTimestamp
    private Instant updatedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    private User createdBy;
    @ManyToOne(fetch = FetchType.LAZY)
    private User updatedBy;
}
