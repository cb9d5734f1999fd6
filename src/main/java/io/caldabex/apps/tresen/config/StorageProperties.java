package io.caldabex.apps.tresen.config;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * maxFileSize defaults to 5 * 1024 * 1024 = 5,242,880 bytes. A list set in config replaces its
 * default list entirely rather than adding to it.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "app.storage")
public class StorageProperties {

    /** Base directory on the filesystem. */
    private String baseDir = "./storage";

    /** Maximum upload size in bytes (default 5 MB). */
    private long maxFileSize = 5 * 1024 * 1024;

    /** Maximum decoded image width in pixels. */
    private int maxImageWidth = 4096;

    /** Maximum decoded image height in pixels. */
    private int maxImageHeight = 4096;

    /** Allowed MIME types. */
    private List<String> allowedContentTypes = List.of(
            "image/jpeg", "image/png", "image/webp", "image/gif");

    /** Allowed file extensions (lower-case, no leading dot). */
    private List<String> allowedExtensions = List.of(
            "jpg", "jpeg", "png", "webp", "gif");
}
