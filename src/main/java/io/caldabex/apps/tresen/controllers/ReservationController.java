/*
 * Maps CRUD requests for reservations onto ReservationService and converts each returned
 * reservation with ReservationResponse.from. The read handlers carry no method-level authority
 * check. Creating, replacing, patching and deleting require the ROLE_MANAGE authority.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreateReservationRequest;
import io.caldabex.apps.tresen.dtos.ReservationResponse;
import io.caldabex.apps.tresen.services.ReservationService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/reservations")
@RequiredArgsConstructor
public class ReservationController {

    private final ReservationService reservationService;

    @GetMapping
    public List<ReservationResponse> getAllReservations() {
        // Each reservation is converted in service order; an empty list from the service gives an
        // empty JSON array.
        return reservationService.getAllReservations().stream()
                .map(ReservationResponse::from)
                .toList();
    }

    @GetMapping("/{id}")
    public ReservationResponse getReservationById(@PathVariable UUID id) {
        // What happens for an unknown id is decided by reservationService.get.
        return ReservationResponse.from(reservationService.get(id));
    }

    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @PostMapping
    public ReservationResponse create(@Valid @RequestBody CreateReservationRequest req) {
        // The validated request goes to the service, and the reservation it returns is what the
        // client receives.
        return ReservationResponse.from(reservationService.create(req));
    }

    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @PutMapping("/{id}")
    public ReservationResponse update(@PathVariable UUID id, @Valid @RequestBody CreateReservationRequest req) {
        return ReservationResponse.from(reservationService.update(id, req));
    }

    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @PatchMapping("/{id}")
    public ReservationResponse patch(@PathVariable UUID id, @Valid @RequestBody CreateReservationRequest req) {
        // PATCH takes the same full CreateReservationRequest as PUT and calls the same update, so
        // both verbs behave identically here.
        return ReservationResponse.from(reservationService.update(id, req));
    }

    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @DeleteMapping("/{id}")
    public void deleteReservationById(@PathVariable UUID id) {
        // A void handler answers 200 with an empty body once delete returns without throwing.
        reservationService.delete(id);
    }

}
