/*
 * JPA entity for one payment on an invoice, with method, amount, note, an idempotency key and the
 * allocations it owns. Hibernate sets paidAt on insert. addAllocation links an allocation back to
 * this payment before adding it, because that back reference writes the foreign key.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

@Entity
@Table(name = "payments")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Payment {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Invoice invoice;

    private String idempotencyKey;

    /**
     * The method is stored by name, so renaming a PaymentMethod constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private PaymentMethod method;

    /**
     * BigDecimal keeps monetary amounts free of binary rounding.
     */
    private BigDecimal amount;
    private String note;

    /**
     * Stamped at insert, so Invoice.payments, ordered by paidAt, follows insert time.
     */
    @CreationTimestamp
    private Instant paidAt;

    @Builder.Default
    @OneToMany(mappedBy = "payment", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<PaymentAllocation> allocations = new ArrayList<>();

    public void addAllocation(PaymentAllocation allocation) {
        allocation.setPayment(this);
        allocations.add(allocation);
    }
}
