/*
 * JPA entity in file_assets for an uploaded file's metadata: stored and original names, content
 * type, size, storage path, the scope it was uploaded for and its uploader.
 */
package io.caldabex.apps.tresen.models;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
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

/** An uploaded file; its id is chosen by the storage service and names the stored file. */
@Entity
@Table(name = "file_assets")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileAsset {

    /**
     * The scope is stored by name through EnumType.STRING, so renaming a constant breaks existing
     * rows while reordering the constants does not.
     */
    public enum Scope {
        DESK,
        MENU_ITEM,
        USER_AVATAR,
        GENERIC
    }

    /**
     * With no generator, saving an asset whose id is still null fails.
     */
    @Id
    private UUID id;

    private String storedFilename;
    private String originalFilename;
    private String contentType;
    private long sizeBytes;

    @Enumerated(EnumType.STRING)
    private Scope scope;

    private String storagePath;

    @ManyToOne(fetch = FetchType.LAZY)
    private User createdBy;

    /**
     * Hibernate stamps createdAt on insert.
     */
    @CreationTimestamp
    private Instant createdAt;
}
