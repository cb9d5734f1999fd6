/*
 * JPA entity in invoice_lines for one invoice line, with its own name, unit price and quantity,
 * and a position that orders it within Invoice.lines.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "invoice_lines")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceLine {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Invoice invoice;

    /**
     * A plain id rather than a mapped association, so no foreign key to an order item is declared
     * here.
     */
    private UUID orderItemId;
    private String name;
    /**
     * Held as BigDecimal, so amounts keep exact decimal digits.
     */
    private BigDecimal unitPrice;
    private int quantity;
    private int position;
}
