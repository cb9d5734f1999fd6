/*
 * Wraps a typed payload with an event type string; of() stamps the current instant as the
 * timestamp.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;

public record AppEvent<T>(
        String type,
        T payload,
        Instant timestamp
) {
    public static <T> AppEvent<T> of(String type, T payload) {
        return new AppEvent<>(type, payload, Instant.now());
    }
}
