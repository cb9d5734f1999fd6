/*
 * Payload pairing a table id with the set of users present.
 */
package io.caldabex.apps.tresen.dtos;

import java.util.Set;

public record PresencePayload(
        String tableId,
        Set<String> users
) {
}
