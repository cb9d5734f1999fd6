/*
 * Event payload carrying the id of a desk session that was closed.
 */
package io.caldabex.apps.tresen.dtos;

import java.util.UUID;

public record DeskSessionClosedEvent(UUID deskSessionId) {
}
