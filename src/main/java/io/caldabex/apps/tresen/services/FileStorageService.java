package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.common.FileValidationException;
import io.caldabex.apps.tresen.config.StorageProperties;
import io.caldabex.apps.tresen.models.FileAsset;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.FileAssetRepository;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class FileStorageService {

    private final StorageProperties props;
    private final FileAssetRepository repository;
    private final UserService userService;

    // Anzahl bytes, die wir vom Stream lesen, um Magic Bytes pruefen zu koennen
    private static final int MAGIC_BYTES_LEN = 16;
    private Path root;

    @PostConstruct
    void init() {
        try {
            this.root = Paths.get(props.getBaseDir()).toAbsolutePath().normalize();
            Files.createDirectories(this.root);
            log.info("File storage initialized at {}", this.root);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create storage directory: " + props.getBaseDir(), e);
        }
    }

    @Transactional
    public FileAsset store(MultipartFile file, FileAsset.Scope scope) {
        validate(file);

        String originalFilename = file.getOriginalFilename();
        String extension = extractExtension(originalFilename);
        UUID fileId = UUID.randomUUID();
        String storedFilename = fileId + "." + extension;
        String scopeDir = scope.name().toLowerCase(Locale.ROOT);

        Path targetDir = root.resolve(scopeDir);
        Path targetPath = targetDir.resolve(storedFilename).normalize();

        // Path-Traversal-Schutz: targetPath muss innerhalb des Root bleiben
        if (!targetPath.startsWith(root)) {
            throw new FileValidationException("Invalid storage path");
        }

        try {
            Files.createDirectories(targetDir);
            try (InputStream in = file.getInputStream()) {
                Files.copy(in, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new FileValidationException("Failed to store file: " + e.getMessage());
        }

        User current = safeCurrentUser();

        FileAsset asset = FileAsset.builder()
                .id(fileId)
                .storedFilename(storedFilename)
                .originalFilename(sanitizeFilename(originalFilename))
                .contentType(file.getContentType())
                .sizeBytes(file.getSize())
                .scope(scope)
                .storagePath(scopeDir + "/" + storedFilename)
                .createdBy(current)
                .build();

        return repository.save(asset);
    }

    public FileAsset get(UUID id) {
        return repository.findById(id)
                .orElseThrow(() -> new FileValidationException("File not found: " + id));
    }

    public Resource load(FileAsset asset) {
        Path path = root.resolve(asset.getStoragePath()).normalize();
        if (!path.startsWith(root) || !Files.exists(path)) {
            throw new FileValidationException("File not accessible");
        }
        try {
            return new UrlResource(path.toUri());
        } catch (Exception e) {
            throw new FileValidationException("Cannot read file");
        }
    }

    @Transactional
    public void delete(UUID id) {
        FileAsset asset = get(id);
        Path path = root.resolve(asset.getStoragePath()).normalize();
        if (path.startsWith(root)) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
        }
        repository.deleteById(id);
    }

    // ==================== Validation ====================

    private void validate(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new FileValidationException("File is empty");
        }

        if (file.getSize() > props.getMaxFileSize()) {
            throw new FileValidationException(
                    "File too large (max " + props.getMaxFileSize() + " bytes)"
            );
        }

        String filename = file.getOriginalFilename();
        String ext = extractExtension(filename);
        Set<String> allowedExt = Set.copyOf(props.getAllowedExtensions());
        if (!allowedExt.contains(ext)) {
            throw new FileValidationException("Extension not allowed: " + ext);
        }

        // 1) Header-Content-Type grob prüfen (kann gefälscht sein, daher zusätzlich Magic-Bytes)
        String contentType = file.getContentType();
        Set<String> allowedCT = Set.copyOf(props.getAllowedContentTypes());
        if (contentType == null || !allowedCT.contains(contentType.toLowerCase(Locale.ROOT))) {
            throw new FileValidationException("Content type not allowed: " + contentType);
        }

        // 2) Magic-Bytes prüfen (tatsächlicher Datei-Inhalt muss zum behaupteten CT passen)
        String sniffed = sniffContentType(file, filename);
        if (sniffed == null || !allowedCT.contains(sniffed.toLowerCase(Locale.ROOT))) {
            throw new FileValidationException("File content does not match a supported image type");
        }
        if (!sniffed.equalsIgnoreCase(contentType)) {
            throw new FileValidationException("Content type mismatch");
        }

        // 3) Dimensionen aus dem Header prüfen, erst danach das Bild dekodieren
        try (InputStream in = file.getInputStream(); ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                throw new FileValidationException("Not a readable image");
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis, true, true);
                if (reader.getWidth(0) > props.getMaxImageWidth() || reader.getHeight(0) > props.getMaxImageHeight()) {
                    throw new FileValidationException("Image dimensions exceed limits");
                }
                reader.read(0);
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            throw new FileValidationException("Cannot read image: " + e.getMessage());
        }
    }

    private String sniffContentType(MultipartFile file, String filename) {
        try (InputStream in = file.getInputStream()) {
            byte[] header = in.readNBytes(MAGIC_BYTES_LEN);
            // JPEG: FF D8 FF
            if (header.length >= 3 && (header[0] & 0xFF) == 0xFF
                    && (header[1] & 0xFF) == 0xD8
                    && (header[2] & 0xFF) == 0xFF) return "image/jpeg";
            // PNG: 89 50 4E 47 0D 0A 1A 0A
            if (header.length >= 8 && (header[0] & 0xFF) == 0x89
                    && header[1] == 0x50 && header[2] == 0x4E && header[3] == 0x47
                    && header[4] == 0x0D && header[5] == 0x0A && header[6] == 0x1A && header[7] == 0x0A) return "image/png";
            // GIF87a/GIF89a: 47 49 46 38
            if (header.length >= 6 && header[0] == 0x47 && header[1] == 0x49 && header[2] == 0x46
                    && header[3] == 0x38 && (header[4] == 0x37 || header[4] == 0x39) && header[5] == 0x61) return "image/gif";
            // WebP: RIFF....WEBP
            if (header.length >= 12 && header[0] == 0x52 && header[1] == 0x49 && header[2] == 0x46 && header[3] == 0x46
                    && header[8] == 0x57 && header[9] == 0x45 && header[10] == 0x42 && header[11] == 0x50) return "image/webp";
            // Fallback: Content-Type anhand des Dateinamens via JDK
            return Files.probeContentType(Paths.get(filename == null ? "unknown" : filename));
        } catch (IOException e) {
            return null;
        }
    }

    private String extractExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1) {
            return "";
        }
        return filename.substring(dot + 1)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]", "");
    }

    private String sanitizeFilename(String filename) {
        if (filename == null) return "unknown";
        // Entfernt Pfad-Komponenten & Steuerzeichen aus dem Originalnamen (defensiv, Speicherung unabhängig)
        String base = Paths.get(filename).getFileName().toString();
        return base.replaceAll("[\\r\\n\\t\\u0000]", "")
                .replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private User safeCurrentUser() {
        try {
            return userService.getCurrentUser();
        } catch (Exception e) {
            // Falls kein authentifizierter User im Request-Kontext, nicht abbrechen
            return null;
        }
    }
}
