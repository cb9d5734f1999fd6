/*
 * JPA entity for an order of a desk session, with waiter, note, status and an ordered list of
 * items it owns. The lifecycle callbacks stamp createdAt and updatedAt, while readyAt is left to
 * the code that changes the status. replaceItems swaps all items while keeping the same collection
 * instance, which orphan removal needs in order to delete the dropped items.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** An order of a desk session; the table is "orders" because ORDER is an SQL word. */
@Entity
@Table(name = "orders")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Order {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DeskSession deskSession;

    @ManyToOne(fetch = FetchType.LAZY)
    private User waiter;

    /**
     * The note column holds at most 1000 characters.
     */
    @Column(length = 1000)
    private String note;

    @Enumerated(EnumType.STRING)
    private OrderStatus status;

    private Instant createdAt;
    private Instant updatedAt;
    private Instant readyAt;

    @Builder.Default
    @OneToMany(mappedBy = "order", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("position asc")
    private List<OrderItem> items = new ArrayList<>();

    /** Set on persist, so the order's first response already carries it. */
    @PrePersist
    void onCreate() {
        createdAt = Instant.now();
        updatedAt = createdAt;
    }

    /**
     * Runs when Hibernate flushes an update of this row, refreshing updatedAt.
     */
    @PreUpdate
    void onUpdate() {
        updatedAt = Instant.now();
    }

    /**
     * Clears the list in place instead of assigning a new one: Hibernate tracks this collection
     * instance for orphanRemoval and fails if it is replaced. Replacing three items with two new
     * ones deletes the three old rows and inserts two. Each new item gets its order set first
     * because the item side owns the foreign key.
     */
    public void replaceItems(List<OrderItem> newItems) {
        items.clear();
        newItems.forEach(item -> item.setOrder(this));
        items.addAll(newItems);
    }
}
