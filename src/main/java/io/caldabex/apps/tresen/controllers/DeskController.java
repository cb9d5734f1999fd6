/*
 * Desk endpoints under /desks. Listing and single lookup attach each desk's active session to its
 * DeskResponse, and ROLE_MANAGE routes create, update and delete desks. Further routes reserve and
 * release a desk, or report whether it has a reservation today. All work is delegated to
 * DeskService, and results are mapped to response DTOs through their static from factories. The
 * two read endpoints carry no method-level authorization annotation.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreateDeskRequest;
import io.caldabex.apps.tresen.dtos.DeskResponse;
import io.caldabex.apps.tresen.dtos.desks.DeskReserveRequest;
import io.caldabex.apps.tresen.dtos.desks.DeskSessionResponse;
import io.caldabex.apps.tresen.models.Desk;
import io.caldabex.apps.tresen.models.DeskSession;
import io.caldabex.apps.tresen.services.DeskService;

import java.util.List;
import java.util.Map;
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
@RequestMapping("/desks")
@RequiredArgsConstructor
public class DeskController {

    private final DeskService deskService;

    @GetMapping
    public List<DeskResponse> getDesks() {
        List<Desk> desks = deskService.getAll();

        // Active sessions for all listed desk ids are fetched in one batch and keyed by desk id,
        // rather than looked up one desk at a time.
        Map<UUID, DeskSession> active = deskService.getActiveSessionsByDeskId(
                desks.stream().map(Desk::getId).toList());

        // Map.get yields null for a desk with no entry, so DeskResponse.from receives null in that
        // case, the same value the single-desk lookup passes.
        return desks.stream()
                .map(d -> DeskResponse.from(d, active.get(d.getId())))
                .toList();
    }

    @GetMapping("/{id}")
    public DeskResponse get(@PathVariable UUID id) {
        Desk desk = deskService.get(id);
        // An empty Optional becomes null here, matching the list endpoint's two-argument from
        // call.
        DeskSession active = deskService.getActiveSession(desk).orElse(null);
        return DeskResponse.from(desk, active);
    }

    /**
     * Creating a desk is a "configure the venue" action, gated behind
     * {@code ROLE_MANAGE}.
     */
    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @PostMapping
    public DeskResponse create(@RequestBody CreateDeskRequest req) {
        // The body is bound without @Valid, so no bean validation runs on it at this layer. The
        // single-argument from is used because no session is looked up here.
        return DeskResponse.from(deskService.create(req));
    }

    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @PutMapping("/{id}")
    public DeskResponse update(@PathVariable UUID id, @RequestBody CreateDeskRequest req) {
        return DeskResponse.from(deskService.update(id, req));
    }

    /**
     * Same {@link CreateDeskRequest} body as {@link #update}, implemented
     * as an alias over the same update path.
     */
    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @PatchMapping("/{id}")
    public DeskResponse patch(@PathVariable UUID id, @RequestBody CreateDeskRequest req) {
        return DeskResponse.from(deskService.update(id, req));
    }

    @PreAuthorize("hasAuthority('ROLE_MANAGE')")
    @DeleteMapping("/{id}")
    public void delete(@PathVariable UUID id) {
        deskService.delete(id);
    }

    /**
     * Opens a desk session, gated by {@code ORDER_WRITE}.
     * Delegates to {@link DeskService#reserve}.
     */
    @PreAuthorize("hasAuthority('ORDER_WRITE')")
    @PostMapping("/{id}/reserve")
    public DeskSessionResponse reserve(
            @PathVariable UUID id,
            @RequestBody DeskReserveRequest req
    ) {
        // Reserving answers with the resulting session, mapped through DeskSessionResponse, not
        // with the desk.
        return DeskSessionResponse.from(deskService.reserve(id, req));
    }

    /**
     * Releasing a desk ends its session; it sits behind
     * {@code BILLING_WRITE}.
     */
    @PreAuthorize("hasAuthority('BILLING_WRITE')")
    @PostMapping("/{id}/release")
    public DeskSessionResponse release(@PathVariable UUID id) {
        return DeskSessionResponse.from(deskService.release(id));
    }

    /**
     * Whether the desk has a reservation for today.
     */
    @PreAuthorize("hasAuthority('ORDER_READ')")
    @GetMapping("/{id}/reservations/today")
    public Map<String, Object> reservationsToday(@PathVariable UUID id) {
        // The boolean is wrapped in a one-entry map, so the JSON reply is an object with the
        // single key hasReservation.
        return Map.of("hasReservation", deskService.hasReservationToday(id));
    }
}
