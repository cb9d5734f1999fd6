/*
 * Event payload naming only the id of a desk that changed.
 */
package io.caldabex.apps.tresen.dtos;

import java.util.UUID;

public record DeskChangedEvent(
        UUID deskId
) {
}
