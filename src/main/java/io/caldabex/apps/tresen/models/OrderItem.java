/*
 * JPA entity in order_items with the menu item id, name, unit price, quantity, note, the position
 * within its order and the quantity returned.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One line of an order; name and price are copied from the menu item when ordered. */
@Entity
@Table(name = "order_items")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderItem {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Order order;

    /**
     * A plain id rather than an association, so no foreign key to menu_items is declared here.
     */
    private UUID menuItemId;
    private String name;
    private double unitPrice;
    private int quantity;
    /**
     * The note column holds at most 500 characters.
     */
    @Column(length = 500)
    private String note;
    /**
     * Order.items sorts by this field.
     */
    private int position;
    /**
     * An int field, so it starts at 0 for a newly built item.
     */
    private int returnedQuantity;
}
