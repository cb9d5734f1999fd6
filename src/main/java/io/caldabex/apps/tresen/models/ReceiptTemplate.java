/*
 * Holds the receipt layout in one row: HTML and CSS as text columns, a file name template, custom
 * text of up to 2000 characters and a QR code value of up to 2048.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.UpdateTimestamp;

/** The one receipt template, stored under SINGLETON_ID. */
@Entity
@Table(name = "receipt_templates")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiptTemplate {

    public static final Long SINGLETON_ID = 1L;

    /**
     * Not generated, so the caller must set the id, SINGLETON_ID for the one row, before saving.
     */
    @Id
    private Long id;

    @Column(columnDefinition = "text")
    private String html;
    @Column(columnDefinition = "text")
    private String css;
    private String fileNameTemplate;
    @Column(length = 2000)
    private String customText;
    @Column(length = 2048)
    private String qrCodeValue;

    /**
     * Hibernate sets this on each insert and update.
     */
    @UpdateTimestamp
    private Instant updatedAt;
}
