/*
 * Checks billing end to end. It covers per-session invoices built from orders, part and full
 * payments guarded by an Idempotency-Key header, admin invoice listing, event billing across the
 * desks of one reservation, and the receipt template. Amounts are compared with
 * isEqualByComparingTo, so 9.00 and 9 count as equal whatever their scale.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BillingTest extends ApiTest {

    private Res pay(Client client, String path, String key, Map<String, Object> body) {
        // A null key leaves the Idempotency-Key header out entirely, which the refused call
        // without a key relies on.
        return client.send("POST", path, body, key == null ? Map.of() : Map.of("Idempotency-Key", key));
    }

    // J22
    @Test
    void theInvoiceOfASessionFollowsItsOrders() {
        var waiter = staff("WAITER");
        var session = openSession(waiter);
        // One category with prices 2.5 and 4.0; two of the first and one of the second give 2 ×
        // 2.5 + 4.0 = 9.00.
        var items = menuItems(2.5, 4.0);
        order(waiter, session, items.get(0), 2);
        order(waiter, session, items.get(1), 1);
        var invoice = waiter.get("/billing/sessions/" + session).json();
        assertThat(invoice.get("status").asString()).isEqualTo("OPEN");
        assertThat(invoice.get("lines").findValuesAsString("name")).hasSize(2);
        assertThat(invoice.get("total").decimalValue()).isEqualByComparingTo("9.00");
        assertThat(invoice.get("paid").decimalValue()).isEqualByComparingTo("0");
        assertThat(invoice.get("remaining").decimalValue()).isEqualByComparingTo("9.00");
        // A kitchen account is refused the invoice with 403.
        assertThat(staff("KITCHEN").get("/billing/sessions/" + session).status()).isEqualTo(403);
    }

    // J23
    @Test
    void partAndFullPaymentsWithIdempotencyKeys() {
        var waiter = staff("WAITER");
        var desk = createDesk(admin());
        // The desk id is needed later to check occupancy, so the session is opened inline rather
        // than through openSession.
        var session = waiter.post("/desks/" + desk + "/reserve", Map.of()).json().get("id").asString();
        var items = menuItems(2.5, 4.0);
        // One order with both lines, totalling 9.00 as in the previous test.
        order(waiter, session, items.get(0), 2, items.get(1), 1);
        var path = "/billing/sessions/" + session + "/payments";
        // The first invoice line is used for allocations below.
        var line = waiter.get("/billing/sessions/" + session).json().get("lines").get(0).get("id").asString();

        // No key: refused with 400.
        assertThat(pay(waiter, path, null, Map.of("method", "CASH", "amount", 2.5)).status()).isEqualTo(400);
        // Key k0 with a part amount and no allocations: refused with 400.
        assertThat(pay(waiter, path, "k0", Map.of("method", "CASH", "amount", 2.5)).status()).isEqualTo(400);
        // Key k0 with amount 3.0 allocated to one unit of the first line: refused with 400.
        assertThat(pay(waiter, path, "k0", Map.of("method", "CASH", "amount", 3.0,
                "allocations", List.of(Map.of("lineId", line, "quantity", 1)))).status()).isEqualTo(400);
        // 20.0 exceeds the 9.00 total, so the response is 409 Conflict, not 400.
        assertThat(pay(waiter, path, "k0", Map.of("method", "CASH", "amount", 20.0)).status()).isEqualTo(409);

        var key = unique("k");
        var part = pay(waiter, path, key, Map.of("method", "CARD", "amount", 2.5,
                "allocations", List.of(Map.of("lineId", line, "quantity", 1)))).json();
        // 2.50 is paid and 9.00 − 2.50 leaves 6.50.
        assertThat(part.get("paid").decimalValue()).isEqualByComparingTo("2.50");
        assertThat(part.get("remaining").decimalValue()).isEqualByComparingTo("6.50");
        // Resending the same key and body records no second payment; the list still has one entry.
        assertThat(pay(waiter, path, key, Map.of("method", "CARD", "amount", 2.5,
                "allocations", List.of(Map.of("lineId", line, "quantity", 1)))).json().get("payments")).hasSize(1);

        // 6.5 settles the remaining amount, which flips the status to PAID and frees the desk.
        var full = pay(waiter, path, unique("k"), Map.of("method", "CASH", "amount", 6.5)).json();
        assertThat(full.get("status").asString()).isEqualTo("PAID");
        assertThat(full.get("remaining").decimalValue()).isEqualByComparingTo("0");
        assertThat(waiter.get("/desks/" + desk).json().get("occupied").asBoolean()).isFalse();
    }

    // J24
    @Test
    void adminsListAndGetInvoices() {
        var waiter = staff("WAITER");
        var session = openSession(waiter);
        order(waiter, session, menuItems(1.5).get(0), 1);
        // The invoice has its own id, distinct from the session id used on the waiter path.
        var id = waiter.get("/billing/sessions/" + session).json().get("id").asString();
        var admin = admin();
        assertThat(ids(admin.get("/admin/billing/invoices").json())).contains(id);
        assertThat(admin.get("/admin/billing/invoices/" + id).json().get("deskSessionId").asString()).isEqualTo(session);
        // A random, unknown invoice id gives 404.
        assertThat(admin.get("/admin/billing/invoices/" + java.util.UUID.randomUUID()).status()).isEqualTo(404);
        assertThat(waiter.get("/admin/billing/invoices").status()).isEqualTo(403);
    }

    // J25
    @Test
    void anEventOverTwoDesksIsBilledAndPaidAsOne() {
        var admin = admin();
        var waiter = staff("WAITER");
        var desks = List.of(createDesk(admin), createDesk(admin));
        // One reservation covers both new desks.
        var reservation = admin.post("/reservations", Map.of("firstName", "Firma", "lastName", "Feier",
                "reservationDate", Instant.now().toString(), "deskIds", desks)).json().get("id").asString();
        var item = menuItems(5.0).get(0);
        for (var desk : desks) {
            var session = waiter.post("/desks/" + desk + "/reserve", Map.of("lastName", "Feier")).json();
            // Each desk orders 2 × 5.0 = 10.00, so the event totals 20.00.
            order(waiter, session.get("id").asString(), item, 2);
        }
        var path = "/billing/reservations/" + reservation;
        var event = waiter.get(path).json();
        assertThat(event.get("deskCount").asInt()).isEqualTo(2);
        assertThat(event.get("total").decimalValue()).isEqualByComparingTo("20.00");

        // A partial 15.00 against the 20.00 event is refused with 409.
        assertThat(pay(waiter, path + "/payments", "e1", Map.of("method", "CASH", "amount", 15.0)).status())
                .isEqualTo(409);
        var paid = pay(waiter, path + "/payments", unique("e"), Map.of("method", "CASH", "amount", 20.0)).json();
        assertThat(paid.get("remaining").decimalValue()).isEqualByComparingTo("0");
        // A full payment leaves no active desk, and the loop confirms that both desks are free.
        assertThat(paid.get("activeDeskCount").asInt()).isZero();
        for (var desk : desks) {
            assertThat(waiter.get("/desks/" + desk).json().get("occupied").asBoolean()).isFalse();
        }
    }

    // J26
    @Test
    void theReceiptTemplateIsReadOnBothPathsAndRefusesScripts() {
        var admin = admin();
        var waiter = staff("WAITER");
        // The template served to waiters contains the items placeholder.
        assertThat(waiter.get("/billing/receipt-template").json().get("html").asString()).contains("{{items}}");
        assertThat(waiter.get("/admin/settings/receipt-template").status()).isEqualTo(403);
        // The spaces around fileNameTemplate are sent on purpose; the saved value comes back
        // trimmed.
        var update = Map.of("html", "<div>{{items}}</div>", "css", ".r{}", "fileNameTemplate", " beleg-[tisch] ");
        var saved = admin.patch("/admin/settings/receipt-template", update).json();
        assertThat(saved.get("fileNameTemplate").asString()).isEqualTo("beleg-[tisch]");
        assertThat(admin.get("/admin/settings/receipt-template").json().get("html").asString())
                .isEqualTo("<div>{{items}}</div>");
        // A script element is refused with 400.
        assertThat(admin.patch("/admin/settings/receipt-template", Map.of("html", "<script>x</script>", "css", ".r{}",
                "fileNameTemplate", "b")).status()).isEqualTo(400);
        // Event-handler attributes are refused too, whether separated by a slash or written
        // without a space after the quote.
        for (var handler : List.of("<img/onerror=alert(1) src=x>", "<img src=\"x\"onerror=alert(1)>")) {
            assertThat(admin.patch("/admin/settings/receipt-template", Map.of("html", handler, "css", ".r{}",
                    "fileNameTemplate", "b")).status()).isEqualTo(400);
        }
        // The waiter's path serves the saved template, which shows that the refused patches left
        // it unchanged.
        assertThat(waiter.get("/billing/receipt-template").json().get("html").asString())
                .isEqualTo("<div>{{items}}</div>");
    }
}
