package io.caldabex.apps.tresen.common;

/** Thrown when a file fails validation. */
public class FileValidationException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; the message goes to the superclass unchanged.
     */
    public FileValidationException(String message) {
        super(message);
    }
}
