/*
 * Maps exceptions that escape any REST controller to an HTTP status and a JSON body of the form
 * {"message": ...}. Each handler picks a fixed status, except the ResponseStatusException one,
 * which keeps the status the exception carries. Every handler builds its response through body.
 */
package io.caldabex.apps.tresen.common;

import java.util.Map;
import java.util.NoSuchElementException;

import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ResponseStatusException;

/**
 * Turns the exceptions the services throw into their status, with the message in the body.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Both exception types share this 400 handler, and the RuntimeException parameter lets one
     * method accept either.
     */
    @ExceptionHandler({IllegalArgumentException.class, FileValidationException.class})
    public ResponseEntity<Map<String, String>> badRequest(RuntimeException e) {
        return body(HttpStatus.BAD_REQUEST, e.getMessage());
    }

    /**
     * A NoSuchElementException, such as the one Optional.orElseThrow() throws without an argument,
     * becomes 404.
     */
    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<Map<String, String>> notFound(NoSuchElementException e) {
        return body(HttpStatus.NOT_FOUND, e.getMessage());
    }

    /** Bad credentials, disabled and locked users alike. */
    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<Map<String, String>> unauthorized(AuthenticationException e) {
        return body(HttpStatus.UNAUTHORIZED, e.getMessage());
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<Map<String, String>> forbidden(AccessDeniedException e) {
        return body(HttpStatus.FORBIDDEN, e.getMessage());
    }

    /**
     * Sends the reason rather than getMessage(), because getMessage() also prefixes the status;
     * the body holds only the text the exception was given.
     */
    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<Map<String, String>> status(ResponseStatusException e) {
        return body(e.getStatusCode(), e.getReason());
    }

    /**
     * Map.of rejects null values, so a null message becomes an empty string; an exception thrown
     * without a message still answers {"message": ""}.
     */
    private ResponseEntity<Map<String, String>> body(HttpStatusCode status, String message) {
        return ResponseEntity.status(status).body(Map.of("message", message == null ? "" : message));
    }
}
