/*
 * Exposes the order endpoints under /orders, each a thin pass-through to OrderService guarded by
 * @PreAuthorize. @Valid checks each request body before the service is called. The kitchen and
 * history listings take the same three optional filters but call listActive and listAll. Status
 * changes accept ORDER_WRITE or KITCHEN_UPDATE, while returning items needs KITCHEN_UPDATE alone.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreateOrderRequest;
import io.caldabex.apps.tresen.dtos.OrderResponse;
import io.caldabex.apps.tresen.dtos.OrderStatusRequest;
import io.caldabex.apps.tresen.dtos.ReturnOrderItemRequest;
import io.caldabex.apps.tresen.dtos.UpdateOrderRequest;
import io.caldabex.apps.tresen.models.OrderStatus;
import io.caldabex.apps.tresen.services.OrderService;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Orders of the open desk sessions; the service decides which status each caller may set.
 */
@RestController
@RequestMapping("/orders")
@RequiredArgsConstructor
public class OrderController {

    private final OrderService orderService;

    @PostMapping
    @PreAuthorize("hasAuthority('ORDER_WRITE')")
    public OrderResponse create(@Valid @RequestBody CreateOrderRequest req) {
        return orderService.create(req);
    }

    /**
     * Any filter left out arrives as null and is passed on as null. day uses the ISO yyyy-MM-dd
     * form, and status must match an OrderStatus name such as READY; any other value fails binding
     * before the service runs.
     */
    @GetMapping("/kitchen")
    @PreAuthorize("hasAuthority('KITCHEN_VIEW')")
    public List<OrderResponse> kitchen(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day,
            @RequestParam(required = false) OrderStatus status,
            @RequestParam(required = false) String search) {
        return orderService.listActive(day, status, search);
    }

    /**
     * Same filters as the kitchen listing, but it needs ORDER_READ and is served by listAll
     * instead of listActive.
     */
    @GetMapping
    @PreAuthorize("hasAuthority('ORDER_READ')")
    public List<OrderResponse> history(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate day,
            @RequestParam(required = false) OrderStatus status,
            @RequestParam(required = false) String search) {
        return orderService.listAll(day, status, search);
    }

    @GetMapping("/sessions/{deskSessionId}")
    @PreAuthorize("hasAuthority('ORDER_READ')")
    public List<OrderResponse> forSession(@PathVariable UUID deskSessionId) {
        return orderService.listForSession(deskSessionId);
    }

    @PatchMapping("/{id}")
    @PreAuthorize("hasAuthority('ORDER_WRITE')")
    public OrderResponse update(@PathVariable UUID id, @Valid @RequestBody UpdateOrderRequest req) {
        return orderService.update(id, req);
    }

    /**
     * Only the status field of the body is passed on; the controller does not check which
     * authority may set which status.
     */
    @PatchMapping("/{id}/status")
    @PreAuthorize("hasAuthority('ORDER_WRITE') or hasAuthority('KITCHEN_UPDATE')")
    public OrderResponse updateStatus(@PathVariable UUID id, @Valid @RequestBody OrderStatusRequest req) {
        return orderService.updateStatus(id, req.status());
    }

    /**
     * Both ids come from the path and only the quantity from the body, so the service receives the
     * order and item pair together.
     */
    @PostMapping("/{orderId}/items/{itemId}/return")
    @PreAuthorize("hasAuthority('KITCHEN_UPDATE')")
    public OrderResponse returnItem(@PathVariable UUID orderId, @PathVariable UUID itemId,
                                    @Valid @RequestBody ReturnOrderItemRequest req) {
        return orderService.returnItem(orderId, itemId, req.quantity());
    }
}
