/*
 * Manages orders placed against an open desk session: creating them, editing their items and note,
 * moving their status through the kitchen workflow, and returning single items. Each mutating
 * method loads the order, then fetches its desk session through lockedActiveSession (the
 * findByIdForUpdate lookup), checks the caller's authorities from the Spring Security context, and
 * for edits, cancellations and returns refuses once the session's invoice has a payment.
 * buildItems turns requests into items, copying menu data and ordering them by kitchen priority.
 * After each save the response is sent to both the order and kitchen topics; returnItem also
 * resynchronizes the session's invoice.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateOrderRequest;
import io.caldabex.apps.tresen.dtos.OrderItemRequest;
import io.caldabex.apps.tresen.dtos.OrderResponse;
import io.caldabex.apps.tresen.dtos.UpdateOrderRequest;
import io.caldabex.apps.tresen.models.DeskSession;
import io.caldabex.apps.tresen.models.MenuItem;
import io.caldabex.apps.tresen.models.Order;
import io.caldabex.apps.tresen.models.OrderItem;
import io.caldabex.apps.tresen.models.OrderStatus;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.DeskSessionRepository;
import io.caldabex.apps.tresen.repositories.InvoiceRepository;
import io.caldabex.apps.tresen.repositories.MenuItemRepository;
import io.caldabex.apps.tresen.repositories.OrderRepository;

import jakarta.transaction.Transactional;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class OrderService {

    /**
     * Statuses still open for the kitchen; SERVED and CANCELLED are left out. listActive passes
     * them to findKitchenOrders together with the optional single-status filter.
     */
    private static final Collection<OrderStatus> KITCHEN_STATUSES = List.of(
            OrderStatus.NEW,
            OrderStatus.IN_PROGRESS,
            OrderStatus.READY);

    private final OrderRepository orderRepository;
    private final DeskSessionRepository deskSessionRepository;
    private final InvoiceRepository invoiceRepository;
    private final MenuItemRepository menuItemRepository;
    private final UserService userService;
    private final RealtimePublisher realtimePublisher;
    private final BusinessDayService businessDayService;
    private final InvoiceService invoiceService;

    @Transactional
    public OrderResponse create(CreateOrderRequest request) {
        // Throws 404 if the session does not exist and 409 if it is already closed, before the
        // order is built.
        DeskSession session = lockedActiveSession(request.deskSessionId());
        User waiter = userService.getCurrentUser();

        Order order = Order.builder()
                .deskSession(session)
                .waiter(waiter)
                .note(normalize(request.note()))
                .status(OrderStatus.NEW)
                .build();

        // Items are built after the order because each item holds a reference to it; buildItems
        // throws IllegalArgumentException on an empty list, duplicate items without notes or
        // unknown menu ids, so nothing is saved then.
        order.replaceItems(buildItems(order, request.items()));
        OrderResponse response = OrderResponse.from(orderRepository.save(order));
        publish("order.created", response);
        return response;
    }

    @Transactional
    public List<OrderResponse> listActive(LocalDate day, OrderStatus status, String search) {
        // The day is turned into a from/to range by BusinessDayService; a null search becomes ""
        // so the query always gets a string.
        var range = businessDayService.range(day);
        return orderRepository.findKitchenOrders(KITCHEN_STATUSES, status, range.from(), range.to(),
                        normalizeSearch(search)).stream()
                .map(OrderResponse::from)
                .toList();
    }

    @Transactional
    public List<OrderResponse> listForSession(UUID deskSessionId) {
        // Called only for its checks (404 if missing, 409 if closed); the session itself is not
        // used and no lock is taken for this read.
        activeSession(deskSessionId);
        return orderRepository.findByDeskSession_IdOrderByCreatedAtAsc(deskSessionId).stream()
                .map(OrderResponse::from)
                .toList();
    }

    @Transactional
    public List<OrderResponse> listAll(LocalDate day, OrderStatus status, String search) {
        var range = businessDayService.range(day);
        return orderRepository.findHistoryOrders(status, range.from(), range.to(), normalizeSearch(search)).stream()
                .map(OrderResponse::from)
                .toList();
    }

    @Transactional
    public OrderResponse update(UUID id, UpdateOrderRequest request) {
        Order order = get(id);
        lockedActiveSession(order.getDeskSession().getId());
        User current = userService.getCurrentUser();
        // Admins may edit any order; others only their own. An order without a waiter can be
        // edited only by an admin.
        if (!hasAuthority("ROLE_ADMIN") && (order.getWaiter() == null
                || !order.getWaiter().getId().equals(current.getId()))) {
            throw new AccessDeniedException("Diese Bestellung gehört einem anderen Kellner.");
        }
        if (order.getStatus() != OrderStatus.NEW) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Eine Bestellung kann nur im Status NEU bearbeitet werden.");
        }
        // A missing invoice counts as unpaid; this is the same test as rejectIfPaid, so an order
        // is frozen from the first payment on.
        if (invoiceRepository.findByDeskSession_Id(order.getDeskSession().getId())
                .map(invoice -> !invoice.getPayments().isEmpty()).orElse(false)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Die Bestellung kann nach der ersten Teilzahlung nicht mehr geändert werden.");
        }

        order.setNote(normalize(request.note()));
        // The whole item list is replaced and positions are recomputed, so an edit is a full
        // resubmission, not a patch.
        order.replaceItems(buildItems(order, request.items()));
        OrderResponse response = OrderResponse.from(orderRepository.save(order));
        publish("order.updated", response);
        return response;
    }

    @Transactional
    public OrderResponse updateStatus(UUID id, OrderStatus target) {
        Order order = get(id);
        lockedActiveSession(order.getDeskSession().getId());
        User current = userService.getCurrentUser();
        // Callers with neither authority are treated as waiters: they may only set SERVED or
        // CANCELLED, and only on their own orders or orders without a waiter.
        boolean kitchen = hasAuthority("KITCHEN_UPDATE") || hasAuthority("ROLE_ADMIN");

        if (!kitchen && target != OrderStatus.SERVED && target != OrderStatus.CANCELLED) {
            throw new AccessDeniedException("Nur die Küche darf diesen Bestellstatus setzen.");
        }
        if (!kitchen && order.getWaiter() != null && !order.getWaiter().getId().equals(current.getId())) {
            throw new AccessDeniedException("Diese Bestellung gehört einem anderen Kellner.");
        }
        // Only cancellation is blocked after a payment; other status changes still go through.
        if (target == OrderStatus.CANCELLED) {
            rejectIfPaid(order.getDeskSession().getId());
        }

        // Runs after the permission checks, so an unauthorized caller gets AccessDeniedException
        // rather than 409.
        validateTransition(order.getStatus(), target);
        order.setStatus(target);
        // readyAt is stamped only when the target is READY and cleared for every other target; for
        // example going back from READY to IN_PROGRESS clears it, and setting READY again on a
        // READY order refreshes it.
        order.setReadyAt(target == OrderStatus.READY ? Instant.now() : null);

        OrderResponse response = OrderResponse.from(orderRepository.save(order));
        publish("order.status_changed", response);
        return response;
    }

    @Transactional
    public OrderResponse returnItem(UUID orderId, UUID itemId, int quantity) {
        Order order = get(orderId);
        lockedActiveSession(order.getDeskSession().getId());
        if (!hasAuthority("KITCHEN_UPDATE") && !hasAuthority("ROLE_ADMIN")) {
            throw new AccessDeniedException("Nur die Küche darf Artikel zurückgeben.");
        }
        if (order.getStatus() == OrderStatus.CANCELLED) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Diese Bestellung wurde bereits storniert.");
        }
        if (invoiceRepository.findByDeskSession_Id(order.getDeskSession().getId())
                .map(invoice -> !invoice.getPayments().isEmpty()).orElse(false)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Artikel können nach der ersten Zahlung nicht mehr zurückgegeben werden.");
        }

        var item = order.getItems().stream()
                .filter(candidate -> candidate.getId().equals(itemId))
                .findFirst()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "Bestellposition wurde nicht gefunden."));
        // Math.max keeps the remainder at zero or above. Example: quantity 3 with 1 already
        // returned leaves 2, so returning 2 passes and 3 is refused with 409.
        int remainingQuantity = Math.max(0, item.getQuantity() - item.getReturnedQuantity());
        if (quantity > remainingQuantity) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Mehr Exemplare zurückgegeben als bestellt wurden.");
        }
        item.setReturnedQuantity(item.getReturnedQuantity() + quantity);
        // True once every line has returnedQuantity at least equal to its quantity; the order is
        // then set to CANCELLED directly, without validateTransition.
        boolean empty = order.getItems().stream()
                .allMatch(candidate -> candidate.getQuantity() <= candidate.getReturnedQuantity());
        if (empty) {
            order.setStatus(OrderStatus.CANCELLED);
            order.setReadyAt(null);
        }

        // saveAndFlush writes the new returned quantities to the database before
        // synchronizeForSession runs for the session's invoice.
        OrderResponse response = OrderResponse.from(orderRepository.saveAndFlush(order));
        invoiceService.synchronizeForSession(order.getDeskSession().getId());
        // The event type tells listeners whether the whole order was cancelled or only a line
        // changed.
        publish(empty ? "order.status_changed" : "order.updated", response);
        return response;
    }

    private Order get(UUID id) {
        return orderRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Bestellung wurde nicht gefunden."));
    }

    private DeskSession activeSession(UUID id) {
        DeskSession session = deskSessionRepository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Tischbelegung wurde nicht gefunden."));
        if (session.getClosedAt() != null) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Der Tisch ist nicht mehr belegt.");
        }
        return session;
    }

    /**
     * Same checks as activeSession but loaded via findByIdForUpdate; mutating methods call it
     * before reading payments or changing items within their transaction.
     */
    private DeskSession lockedActiveSession(UUID id) {
        DeskSession session = deskSessionRepository.findByIdForUpdate(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Tischbelegung wurde nicht gefunden."));
        if (session.getClosedAt() != null) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Der Tisch ist nicht mehr belegt.");
        }
        return session;
    }

    private void rejectIfPaid(UUID deskSessionId) {
        // A session without an invoice counts as unpaid.
        if (invoiceRepository.findByDeskSession_Id(deskSessionId).map(invoice -> !invoice.getPayments().isEmpty()).orElse(false)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Die Bestellung kann nach der ersten Teilzahlung nicht mehr geändert werden.");
        }
    }

    private List<OrderItem> buildItems(Order order, List<OrderItemRequest> requests) {
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("Mindestens ein Artikel ist erforderlich.");
        }
        List<UUID> ids = requests.stream().map(OrderItemRequest::menuItemId).toList();
        Map<UUID, List<OrderItemRequest>> requestsByMenuItem = requests.stream()
                .collect(Collectors.groupingBy(OrderItemRequest::menuItemId));
        // A menu item may occur more than once only if at least one of its lines has a note.
        // Example: [A, A "ohne Zwiebeln"] passes, [A, A] is refused.
        if (requestsByMenuItem.values().stream()
                .anyMatch(group -> group.size() > 1 && group.stream()
                        .allMatch(request -> normalize(request.note()) == null))) {
            throw new IllegalArgumentException(
                    "Artikel ohne Sonderwunsch dürfen nur einmal pro Bestellung vorkommen.");
        }
        List<UUID> uniqueIds = ids.stream().distinct().toList();
        // Duplicate ids are collapsed first, so the size check counts distinct items. Example:
        // requests [A, A, B] give [A, B]; if only A is found, 1 != 2 and the request fails.
        Map<UUID, MenuItem> menuItems = menuItemRepository.findAllById(uniqueIds).stream()
                .collect(Collectors.toMap(MenuItem::getId, item -> item));

        if (menuItems.size() != uniqueIds.size()) {
            throw new IllegalArgumentException("Ein oder mehrere Speisen wurden nicht gefunden.");
        }

        List<OrderItem> items = new ArrayList<>(requests.size());
        for (int index = 0; index < requests.size(); index++) {
            OrderItemRequest request = requests.get(index);
            MenuItem menuItem = menuItems.get(request.menuItemId());
            // Name and unit price are copied from the menu item at this moment; position is the
            // request index for now and is overwritten after sorting.
            items.add(OrderItem.builder()
                    .order(order)
                    .menuItemId(menuItem.getId())
                    .name(menuItem.getName())
                    .unitPrice(menuItem.getPrice())
                    .quantity(request.quantity())
                    .note(normalize(request.note()))
                    .position(index)
                    .build());
        }
        // Order: menu priority ascending, then name and note case-insensitively (a missing note
        // sorts as "", so first), then the menu item id as text. Lines still tied keep their
        // request order because List.sort is stable; positions are then renumbered from 0.
        items.sort(Comparator
                .comparingInt((OrderItem item) -> menuItems.get(item.getMenuItemId()).getPriority())
                .thenComparing(OrderItem::getName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(item -> item.getNote() == null ? "" : item.getNote(),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(item -> item.getMenuItemId().toString()));
        for (int index = 0; index < items.size(); index++) {
            items.get(index).setPosition(index);
        }
        return items;
    }

    private void validateTransition(OrderStatus current, OrderStatus target) {
        // Setting the current status again is accepted as a no-op transition.
        if (current == target) {
            return;
        }
        // NEW goes to IN_PROGRESS or CANCELLED, IN_PROGRESS to READY or CANCELLED, READY to SERVED
        // or back to IN_PROGRESS; SERVED and CANCELLED are final.
        boolean valid = switch (current) {
            case NEW -> target == OrderStatus.IN_PROGRESS || target == OrderStatus.CANCELLED;
            case IN_PROGRESS -> target == OrderStatus.READY || target == OrderStatus.CANCELLED;
            case READY -> target == OrderStatus.SERVED || target == OrderStatus.IN_PROGRESS;
            case SERVED, CANCELLED -> false;
        };
        if (!valid) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Ungültiger Statuswechsel von " + current + " zu " + target + ".");
        }
    }

    /**
     * Every order event goes to both the orders and the kitchen topics so both views stay in step.
     */
    private void publish(String type, OrderResponse response) {
        realtimePublisher.publishOrder(type, response);
        realtimePublisher.publishKitchen(type, response);
    }

    /**
     * Exact string match against granted authorities; without an authentication the result is
     * false.
     */
    private boolean hasAuthority(String authority) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.getAuthorities().stream()
                .anyMatch(granted -> authority.equals(granted.getAuthority()));
    }

    private String normalize(String value) {
        // Blank or null becomes null, so an empty note is stored as no note.
        return value == null || value.isBlank() ? null : value.trim();
    }

    private String normalizeSearch(String value) {
        // Unlike normalize, this never returns null: null and blank both become "".
        return value == null ? "" : value.trim();
    }
}
