/*
 * Body for reserving a desk, holding a last name and a note with no validation constraints.
 */
package io.caldabex.apps.tresen.dtos.desks;

public record DeskReserveRequest(String lastName, String note) {}
