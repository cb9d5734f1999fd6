package io.caldabex.apps.tresen.dtos;

import java.util.UUID;

/**
 * Body of desk create and update; available may be null (create: true, update: unchanged).
 */
public record CreateDeskRequest(
        String name,
        String location,
        String note,
        UUID pictureId,
        double maxSeats,
        Boolean available
) {
}
