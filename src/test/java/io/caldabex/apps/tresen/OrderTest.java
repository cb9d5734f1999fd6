/*
 * Exercises orders placed on desk sessions by WAITER staff and handled by KITCHEN staff. It covers
 * order validation, the kitchen and history lists with their day, status and search filters, and
 * the status path NEW → IN_PROGRESS → READY → SERVED, split between the two roles. It also checks
 * that only the placing waiter or an admin may edit an order while it is NEW and unpaid, and that
 * item returns reduce the session invoice read from the billing endpoint. Sessions and menu items
 * come from the openSession and menuItems helpers of ApiTest.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrderTest extends ApiTest {

    // J17
    @Test
    void anOrderOnAnOpenSessionIsNewWithSortedItems() {
        var waiter = staff("WAITER");
        var session = openSession(waiter);
        var items = menuItems(3.0, 4.0);
        // The items are sent second-first, but the response lists the first menu item first, so
        // order lines are sorted by the server rather than kept in request order.
        var res = order(waiter, session, items.get(1), 1, items.get(0), 2);
        assertThat(res.status()).isEqualTo(200);
        assertThat(res.json().get("status").asString()).isEqualTo("NEW");
        assertThat(res.json().get("items").findValuesAsString("menuItemId")).containsExactly(items.get(0), items.get(1));
        assertThat(res.json().get("createdAt").isNull()).isFalse();

        // The same menu item twice without notes is rejected with 400, while the same pair with a
        // note on one line is accepted, so a note makes two lines distinct.
        assertThat(order(waiter, session, items.get(0), 1, items.get(0), 1).status()).isEqualTo(400);
        var withNote = waiter.post("/orders", Map.of("deskSessionId", session, "items", List.of(
                Map.of("menuItemId", items.get(0), "quantity", 1),
                Map.of("menuItemId", items.get(0), "quantity", 1, "note", "ohne Eis"))));
        assertThat(withNote.status()).isEqualTo(200);
        // An id that matches no menu item gives 400.
        assertThat(order(waiter, session, java.util.UUID.randomUUID().toString(), 1).status()).isEqualTo(400);

        var desk = createDesk(admin());
        // Opening and then releasing a fresh desk leaves a closed session; ordering on it gives
        // 409.
        var closed = waiter.post("/desks/" + desk + "/reserve", Map.of()).json().get("id").asString();
        waiter.post("/desks/" + desk + "/release", null);
        assertThat(order(waiter, closed, items.get(0), 1).status()).isEqualTo(409);
    }

    // J18
    @Test
    void kitchenAndHistoryListsFilterByDayStatusAndSearch() {
        var waiter = staff("WAITER");
        var kitchen = staff("KITCHEN");
        var session = openSession(waiter);
        var items = menuItems(2.0, 3.0);
        var created = order(waiter, session, items.get(0), 1, items.get(1), 1).json();
        var id = created.get("id").asString();
        // The second item's name is used as a search term, with spaces encoded as %20 for the
        // query string.
        var itemName = created.get("items").get(1).get("name").asString().replace(" ", "%20");
        // The day filter is given as the Berlin calendar date of today.
        var today = LocalDate.now(ZoneId.of("Europe/Berlin"));

        // The new order is NEW, so it shows in the unfiltered kitchen list but not under
        // status=READY.
        assertThat(ids(kitchen.get("/orders/kitchen").json())).contains(id);
        assertThat(ids(kitchen.get("/orders/kitchen?status=READY").json())).doesNotContain(id);
        // The desk name is read from the session's orders and used as a kitchen search term
        // together with the day and NEW status.
        var desk = waiter.get("/orders/sessions/" + session).json().get(0).get("deskName").asString();
        assertThat(ids(kitchen.get("/orders/kitchen?day=" + today + "&status=NEW&search="
                + desk.replace(" ", "%20")).json())).containsExactly(id);
        // The first eight characters of the order id are enough for the history search to find it.
        assertThat(ids(waiter.get("/orders?day=" + today + "&search=" + id.substring(0, 8)).json())).containsExactly(id);
        assertThat(ids(waiter.get("/orders?day=2000-01-01").json())).isEmpty();
        // a search that matches one item still lists the whole order
        assertThat(kitchen.get("/orders/kitchen?search=" + itemName).json().get(0).get("items")).hasSize(2);
        assertThat(waiter.get("/orders?search=" + itemName).json().get(0).get("items")).hasSize(2);
        assertThat(waiter.get("/orders/kitchen").status()).isEqualTo(403);
    }

    // J19
    @Test
    void kitchenPreparesAndTheWaiterServes() {
        var waiter = staff("WAITER");
        var kitchen = staff("KITCHEN");
        var id = order(waiter, openSession(waiter), menuItems(2.0).get(0), 1).json().get("id").asString();
        var status = "/orders/" + id + "/status";
        // The waiter may not start preparation (403), and the kitchen may not skip from NEW
        // straight to READY (409).
        assertThat(waiter.patch(status, Map.of("status", "IN_PROGRESS")).status()).isEqualTo(403);
        assertThat(kitchen.patch(status, Map.of("status", "READY")).status()).isEqualTo(409);
        assertThat(kitchen.patch(status, Map.of("status", "IN_PROGRESS")).json().get("status").asString())
                .isEqualTo("IN_PROGRESS");
        // Reaching READY stamps readyAt; only the waiter may then move the order to SERVED.
        var ready = kitchen.patch(status, Map.of("status", "READY")).json();
        assertThat(ready.get("readyAt").isNull()).isFalse();
        assertThat(waiter.patch(status, Map.of("status", "READY")).status()).isEqualTo(403);
        assertThat(waiter.patch(status, Map.of("status", "SERVED")).json().get("status").asString()).isEqualTo("SERVED");
        // A SERVED order cannot go back to NEW, so the step is 409.
        assertThat(kitchen.patch(status, Map.of("status", "NEW")).status()).isEqualTo(409);
    }

    // J20
    @Test
    void onlyItsWaiterOrAnAdminEditsANewUnpaidOrder() {
        var waiter = staff("WAITER");
        var items = menuItems(2.0, 5.0);
        var session = openSession(waiter);
        var id = order(waiter, session, items.get(0), 1).json().get("id").asString();
        // The edit's item list replaces the order's items, as the check that only the second menu
        // item remains shows.
        var edit = Map.of("note", "Tisch 4", "items", List.of(Map.of("menuItemId", items.get(1), "quantity", 2)));
        var edited = waiter.patch("/orders/" + id, edit);
        assertThat(edited.status()).isEqualTo(200);
        assertThat(edited.json().get("items").findValuesAsString("menuItemId")).containsExactly(items.get(1));
        // A different waiter gets 403, while an admin may edit the same order.
        assertThat(staff("WAITER").patch("/orders/" + id, edit).status()).isEqualTo(403);
        assertThat(admin().patch("/orders/" + id, edit).status()).isEqualTo(200);

        var line = waiter.get("/billing/sessions/" + session).json().get("lines").get(0).get("id").asString();
        // Paying 5.0 for one unit of the line (two units at 5.0 each, 10.0 in all) leaves the
        // order partly paid, which is enough to block the edit below with 409.
        waiter.send("POST", "/billing/sessions/" + session + "/payments", Map.of("method", "CASH", "amount", 5.0,
                "allocations", List.of(Map.of("lineId", line, "quantity", 1))), Map.of("Idempotency-Key", unique("k")));
        assertThat(waiter.patch("/orders/" + id, edit).status()).isEqualTo(409);

        var started = order(waiter, openSession(waiter), items.get(0), 1).json().get("id").asString();
        staff("KITCHEN").patch("/orders/" + started + "/status", Map.of("status", "IN_PROGRESS"));
        // Once the kitchen has set IN_PROGRESS, the order is no longer NEW and edits give 409.
        assertThat(waiter.patch("/orders/" + started, edit).status()).isEqualTo(409);
    }

    // J21
    @Test
    void returnedItemsLeaveTheInvoiceAndAllReturnedCancels() {
        var waiter = staff("WAITER");
        var kitchen = staff("KITCHEN");
        var session = openSession(waiter);
        // Two units at 3.0 each put 6.0 on the invoice.
        var placed = order(waiter, session, menuItems(3.0).get(0), 2).json();
        var ret = "/orders/" + placed.get("id").asString() + "/items/" + placed.get("items").get(0).get("id").asString()
                + "/return";
        assertThat(waiter.get("/billing/sessions/" + session).json().get("total").asDouble()).isEqualTo(6.0);
        assertThat(waiter.post(ret, Map.of("quantity", 1)).status()).isEqualTo(403);
        // Waiters cannot return items (403), and returning 3 of the 2 ordered units is 409.
        assertThat(kitchen.post(ret, Map.of("quantity", 3)).status()).isEqualTo(409);
        assertThat(kitchen.post(ret, Map.of("quantity", 1)).json().get("status").asString()).isEqualTo("NEW");
        var invoice = waiter.get("/billing/sessions/" + session).json();
        assertThat(invoice.get("total").asDouble()).isEqualTo(3.0);
        assertThat(invoice.get("lines").get(0).get("quantity").asInt()).isEqualTo(1);
        // Returning the last unit leaves no live items, so the order turns CANCELLED and the
        // invoice has no lines.
        assertThat(kitchen.post(ret, Map.of("quantity", 1)).json().get("status").asString()).isEqualTo("CANCELLED");
        assertThat(waiter.get("/billing/sessions/" + session).json().get("lines")).isEmpty();
    }
}
