/*
 * JPA entity for an invoice, bound one-to-one to a desk session and owning its lines and payments.
 * Both collections cascade every operation and remove orphans, so saving or deleting the invoice
 * saves or deletes them, and dropping an element from a list deletes its row. addLine and
 * addPayment set the back reference before adding, because that reference is the side that writes
 * the foreign key.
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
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

import org.hibernate.annotations.CreationTimestamp;

/** The invoice of one desk session, with its lines and the payments made on them. */
@Entity
@Table(name = "invoices")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Invoice {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @OneToOne(fetch = FetchType.LAZY, optional = false)
    private DeskSession deskSession;

    /**
     * The status is stored by name, either OPEN or PAID.
     */
    @Enumerated(EnumType.STRING)
    private InvoiceStatus status;

    @CreationTimestamp
    private Instant createdAt;
    /**
     * Unlike createdAt, paidAt is not filled automatically.
     */
    private Instant paidAt;

    @Builder.Default
    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("position asc")
    private List<InvoiceLine> lines = new ArrayList<>();

    @Builder.Default
    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("paidAt asc")
    private List<Payment> payments = new ArrayList<>();

    public void addLine(InvoiceLine line) {
        // The line's invoice field owns the relation, so adding to the list without this set would
        // leave the foreign key unset.
        line.setInvoice(this);
        lines.add(line);
    }

    public void addPayment(Payment payment) {
        payment.setInvoice(this);
        payments.add(payment);
    }
}
