/*
 * Drives the desk and reservation endpoints through the HTTP client helpers inherited from
 * ApiTest, logging in an admin and WAITER staff and checking status codes and JSON fields. Desks
 * are managed by the admin, and opening a desk with "reserve" starts a session that makes the desk
 * show as occupied. A reservation for today makes opening that desk demand the reservation's last
 * name. Releasing closes the open session, but only while it has no open orders. Each test creates
 * its own desks with createDesk, so no test depends on data left by another.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FloorTest extends ApiTest {

    // J11
    @Test
    void desksAreManagedAndListedWithOccupancy() {
        var admin = admin();
        // No "available" flag is sent here, and the assertion shows a new desk starts available by
        // default.
        var created = admin.post("/desks", Map.of("name", "Fenster", "location", "Saal", "maxSeats", 6));
        assertThat(created.json().get("available").asBoolean()).isTrue();
        var id = created.json().get("id").asString();
        assertThat(admin.put("/desks/" + id, Map.of("name", "Fenster 2", "maxSeats", 8, "available", false))
                .json().get("maxSeats").asDouble()).isEqualTo(8);
        // This PATCH leaves out "available", and the check that it is still false shows a partial
        // update keeps the value the PUT set before it.
        assertThat(admin.patch("/desks/" + id, Map.of("name", "Fenster 3", "maxSeats", 8)).json().get("available")
                .asBoolean()).isFalse();
        // The listing holds every desk, not just this one, so the desk is picked out by its id.
        var listed = admin.get("/desks").json().valueStream().filter(d -> d.get("id").asString().equals(id))
                .findFirst().orElseThrow();
        assertThat(listed.get("name").asString()).isEqualTo("Fenster 3");
        assertThat(listed.get("occupied").asBoolean()).isFalse();
        // A WAITER client is refused desk creation with 403.
        assertThat(staff("WAITER").post("/desks", Map.of("name", "x", "maxSeats", 2)).status()).isEqualTo(403);
        assertThat(admin.delete("/desks/" + id).status()).isEqualTo(200);
        assertThat(admin.get("/desks/" + id).status()).isEqualTo(404);

        var waiter = staff("WAITER");
        var desk = createDesk(admin);
        // This desk has no reservation, so any last name opens it; the returned session id is what
        // the desk view then reports as activeSessionId.
        var session = waiter.post("/desks/" + desk + "/reserve", Map.of("lastName", "Walk-in")).json();
        var shown = admin.get("/desks/" + desk).json();
        assertThat(shown.get("occupied").asBoolean()).isTrue();
        assertThat(shown.get("occupiedFor").asString()).isEqualTo("Walk-in");
        assertThat(shown.get("activeSessionId").asString()).isEqualTo(session.get("id").asString());
    }

    // J12
    @Test
    void reservationsAreManagedAndNeedADesk() {
        var admin = admin();
        var desk = createDesk(admin);
        // The date is three days ahead, so this reservation does not affect opening the desk
        // today.
        var body = Map.of("firstName", "Anna", "lastName", "Berg",
                "reservationDate", Instant.now().plus(3, ChronoUnit.DAYS).toString(), "deskIds", List.of(desk));
        var created = admin.post("/reservations", body);
        assertThat(created.status()).isEqualTo(200);
        var id = created.json().get("id").asString();
        // The response embeds the reserved desks as objects, so their ids are extracted before
        // comparing.
        assertThat(ids(created.json().get("desks"))).containsExactly(desk);
        assertThat(admin.get("/reservations/" + id).json().get("lastName").asString()).isEqualTo("Berg");
        assertThat(ids(admin.get("/reservations").json())).contains(id);

        var other = createDesk(admin);
        var changed = Map.of("firstName", "Anna", "lastName", "Berger",
                "reservationDate", Instant.now().plus(4, ChronoUnit.DAYS).toString(), "deskIds", List.of(other));
        assertThat(admin.put("/reservations/" + id, changed).json().get("lastName").asString()).isEqualTo("Berger");
        // The PUT moved the reservation to the other desk; patching back the original body leaves
        // exactly the first desk, so the desk set is replaced rather than added to.
        assertThat(ids(admin.patch("/reservations/" + id, body).json().get("desks")))
                .containsExactly(desk);
        var noDesk = Map.of("firstName", "A", "lastName", "B", "reservationDate", Instant.now().toString(),
                "deskIds", List.of());
        // An empty deskIds list is rejected with 400, so a reservation needs at least one desk.
        assertThat(admin.post("/reservations", noDesk).status()).isEqualTo(400);
        assertThat(admin.delete("/reservations/" + id).status()).isEqualTo(200);
        assertThat(admin.get("/reservations/" + id).status()).isEqualTo(404);
    }

    // J13
    @Test
    void openingAReservedDeskNeedsItsLastName() {
        var admin = admin();
        var waiter = staff("WAITER");
        var desk = createDesk(admin);
        // Dated now, so it counts as today's reservation in the check that follows.
        admin.post("/reservations", Map.of("firstName", "Eva", "lastName", "Klein",
                "reservationDate", Instant.now().toString(), "deskIds", List.of(desk)));
        assertThat(waiter.get("/desks/" + desk + "/reservations/today").json().get("hasReservation").asBoolean())
                .isTrue();
        // A blank name gives 400 and a wrong name gives 409; "klein " then matches, so the
        // comparison ignores case and surrounding blanks, and the session keeps the reservation's
        // spelling "Klein".
        assertThat(waiter.post("/desks/" + desk + "/reserve", Map.of("lastName", " ")).status()).isEqualTo(400);
        assertThat(waiter.post("/desks/" + desk + "/reserve", Map.of("lastName", "Gross")).status()).isEqualTo(409);
        var session = waiter.post("/desks/" + desk + "/reserve", Map.of("lastName", "klein "));
        assertThat(session.status()).isEqualTo(200);
        assertThat(session.json().get("lastName").asString()).isEqualTo("Klein");
        assertThat(session.json().get("reservationId").isNull()).isFalse();
        // The desk already has an open session, so opening it again gives 409 even with the right
        // name.
        assertThat(waiter.post("/desks/" + desk + "/reserve", Map.of("lastName", "Klein")).status()).isEqualTo(409);

        // A desk created with available false cannot be opened at all, even with no reservation
        // and an empty body.
        var closed = admin.post("/desks", Map.of("name", unique("Zu "), "maxSeats", 2, "available", false));
        assertThat(waiter.post("/desks/" + closed.json().get("id").asString() + "/reserve", Map.of()).status())
                .isEqualTo(409);
        assertThat(waiter.get("/desks/" + createDesk(admin) + "/reservations/today").json().get("hasReservation")
                .asBoolean()).isFalse();
    }

    // J14
    @Test
    void releasingADeskNeedsNoOpenOrders() {
        var admin = admin();
        var waiter = staff("WAITER");
        var desk = createDesk(admin);
        // An unreserved desk opens with an empty body.
        waiter.post("/desks/" + desk + "/reserve", Map.of());
        var released = waiter.post("/desks/" + desk + "/release", null);
        assertThat(released.status()).isEqualTo(200);
        assertThat(released.json().get("closedAt").isNull()).isFalse();
        // The session is already closed, so a second release finds nothing open and gives 404.
        assertThat(waiter.post("/desks/" + desk + "/release", null).status()).isEqualTo(404);

        var session = waiter.post("/desks/" + desk + "/reserve", Map.of()).json().get("id").asString();
        // With one order on the reopened session, the release is refused with 409.
        order(waiter, session, menuItems(2.0).get(0), 1);
        assertThat(waiter.post("/desks/" + desk + "/release", null).status()).isEqualTo(409);
    }
}
