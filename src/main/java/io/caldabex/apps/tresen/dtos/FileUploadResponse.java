/*
 * Describes a stored file asset; from() copies the asset's metadata, builds the url as /files/
 * followed by the id, and reports the scope by its enum name.
 */
package io.caldabex.apps.tresen.dtos;

import io.caldabex.apps.tresen.models.FileAsset;

import java.time.Instant;
import java.util.UUID;

public record FileUploadResponse(
        UUID id,
        String url,
        String filename,
        String contentType,
        long size,
        String scope,
        Instant createdAt
) {
    /**
     * The scope must be non-null, since name() is called on it directly.
     */
    public static FileUploadResponse from(FileAsset f) {
        return new FileUploadResponse(
                f.getId(),
                "/files/" + f.getId(),
                f.getOriginalFilename(),
                f.getContentType(),
                f.getSizeBytes(),
                f.getScope().name(),
                f.getCreatedAt()
        );
    }
}
