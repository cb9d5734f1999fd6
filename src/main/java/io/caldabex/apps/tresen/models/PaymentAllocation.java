/*
 * Maps one row of payment_allocations: a required link to one Payment and one InvoiceLine, plus a
 * quantity and a BigDecimal amount. Lombok generates the accessors, the builder and both
 * constructors, and JPA uses the no-argument one.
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

/** The part of a payment that pays a quantity of one invoice line. */
@Entity
@Table(name = "payment_allocations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaymentAllocation {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * optional = false makes both references required. LAZY loads each one only on first access,
     * which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Payment payment;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private InvoiceLine invoiceLine;

    /**
     * A primitive int defaults to 0 when unset, while amount stays null.
     */
    private int quantity;
    private BigDecimal amount;
}
