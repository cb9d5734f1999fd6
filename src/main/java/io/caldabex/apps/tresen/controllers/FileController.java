/*
 * Stores uploaded files under a scope, serves them back by id with restrictive response headers,
 * and deletes them. An upload is authorized against the scope name, converted to the
 * FileAsset.Scope enum, then handed to FileStorageService. A download loads the asset's metadata
 * first and its content second.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.FileUploadResponse;
import io.caldabex.apps.tresen.models.FileAsset;
import io.caldabex.apps.tresen.services.FileStorageService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Upload + download endpoints for {@link FileAsset}s.
 *
 * <p>Permission model:
 *   - upload is allowed per scope for the authority that manages it,
 *     and for admins.
 *   - download carries no method-level authorization check.
 *   - delete is admin only.
 */
@RestController
@RequestMapping("/files")
@RequiredArgsConstructor
public class FileController {

  private final FileStorageService storage;

  /**
   * The expression tests the raw parameter before any upper-casing. A lower-case value such as
   * 'desk' therefore satisfies none of the scope clauses and passes only for admins.
   */
  @PostMapping("/upload")
  @PreAuthorize("""
         (#scope == 'DESK'        and hasAuthority('ROLE_MANAGE'))
      or (#scope == 'MENU_ITEM'   and hasAuthority('MENU_WRITE'))
      or (#scope == 'USER_AVATAR' and hasAuthority('USER_MANAGE'))
      or (#scope == 'GENERIC'     and hasAuthority('APP_CONFIG_WRITE'))
      or hasRole('ADMIN')
      """)
  public ResponseEntity<FileUploadResponse> upload(
      @RequestParam("file") MultipartFile file,
      @RequestParam(value = "scope", defaultValue = "GENERIC") String scope
  ) {
    FileAsset.Scope resolved;
    try {
      // The enum name is matched case-insensitively. An unknown scope makes valueOf throw, and the
      // upload is answered with 400 before anything is stored.
      resolved = FileAsset.Scope.valueOf(scope.toUpperCase());
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
    FileAsset stored = storage.store(file, resolved);
    return ResponseEntity.ok(FileUploadResponse.from(stored));
  }

  @GetMapping("/{id}")
  public ResponseEntity<Resource> download(@PathVariable UUID id) {
    // Metadata comes first because load takes the asset, and the asset also supplies the content
    // type.
    FileAsset asset = storage.get(id);
    Resource resource = storage.load(asset);
    // The media type is read from the stored asset, so a value parseMediaType cannot read raises
    // an exception instead of a response. The policy blocks every other resource except inline
    // styles and sandboxes the content, nosniff holds the browser to the declared type, and
    // clients may cache the reply privately for 3600 seconds.
    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType(asset.getContentType()))
        // Render in-place.
        .header(HttpHeaders.CONTENT_DISPOSITION, "inline")
        .header("X-Content-Type-Options", "nosniff")
        .header("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox")
        .header(HttpHeaders.CACHE_CONTROL, "private, max-age=3600")
        .body(resource);
  }

  @DeleteMapping("/{id}")
  @PreAuthorize("hasRole('ADMIN')")
  public ResponseEntity<Void> delete(@PathVariable UUID id) {
    storage.delete(id);
    return ResponseEntity.noContent().build();
  }
}
