/*
 * Tests the STOMP connection through the Stomp helper of ApiTest. The handshake takes an access
 * token from the client's cookies or a token query parameter and refuses refresh tokens and locked
 * users. Subscriptions to topics are allowed or refused by role, and a refusal arrives as an error
 * frame in the errors queue rather than as an exception. Domain changes made over HTTP arrive as
 * typed events with a payload, read in order with next. The file also covers per-table presence
 * and the metrics stream.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RealtimeTest extends ApiTest {

    // J32
    @Test
    void theHandshakeNeedsAValidAccessTokenOfAnUnlockedUser() throws Exception {
        var admin = admin();
        assertThat(stomp(admin).session.isConnected()).isTrue();
        // The access token is also accepted as a token query parameter when no cookies are sent.
        assertThat(new Stomp("?token=" + admin.cookies.get("accessToken"), Map.of()).session.isConnected()).isTrue();
        assertThatThrownBy(() -> new Stomp("", Map.of())).isNotNull();
        // No token fails the handshake, and so does a refresh token, so only access tokens open a
        // connection.
        assertThatThrownBy(() -> new Stomp("?token=" + admin.cookies.get("refreshToken"), Map.of())).isNotNull();

        var name = unique("locked");
        var id = admin.post("/users", Map.of("username", name, "password", "pass-1")).json().get("id").asString();
        var user = login(name, "pass-1");
        admin.patch("/users/" + id, Map.of("locked", true));
        // The user holds a valid token from before the lock, yet the connection is refused once
        // the account is locked.
        assertThatThrownBy(() -> stomp(user)).isNotNull();
    }

    // J33
    @Test
    void subscriptionsAreGatedByAuthority() throws Exception {
        var waiter = stomp(staff("WAITER"));
        waiter.subscribe("/topic/kitchen");
        // A refused subscription shows up as an error frame, so the test polls the errors queue
        // for up to five seconds.
        assertThat(waiter.errors.poll(5, TimeUnit.SECONDS)).isNotNull();
        var waiter2 = stomp(staff("WAITER"));
        waiter2.subscribe("/topic/system/metrics");
        assertThat(waiter2.errors.poll(5, TimeUnit.SECONDS)).isNotNull();
        var kitchen = stomp(staff("KITCHEN"));
        kitchen.subscribe("/topic/billing");
        assertThat(kitchen.errors.poll(5, TimeUnit.SECONDS)).isNotNull();
        var allowed = stomp(staff("KITCHEN")).subscribe("/topic/kitchen").subscribe("/topic/desks");
        // For allowed subscriptions a short poll returning null means no error frame arrived.
        assertThat(allowed.errors.poll(500, TimeUnit.MILLISECONDS)).isNull();
    }

    // J34
    @Test
    void deskOrderKitchenAndBillingChangesReachTheirTopics() throws Exception {
        var admin = admin();
        var stomp = stomp(admin).subscribe("/topic/desks").subscribe("/topic/orders").subscribe("/topic/kitchen")
                .subscribe("/topic/billing");
        var desk = createDesk(admin);
        assertThat(stomp.next("desk.created").get("payload").get("deskId").asString()).isEqualTo(desk);
        var session = admin.post("/desks/" + desk + "/reserve", Map.of()).json().get("id").asString();
        assertThat(stomp.next("desk_session.opened").get("payload").get("deskId").asString()).isEqualTo(desk);
        var order = order(admin, session, menuItems(2.0).get(0), 1).json().get("id").asString();
        assertThat(stomp.next("order.created").get("payload").get("id").asString()).isEqualTo(order);
        // order.created is awaited twice, one event for each of the orders and kitchen
        // subscriptions.
        assertThat(stomp.next("order.created").get("payload").get("id").asString()).isEqualTo(order);
        // A 2.0 cash payment covers the 2.0 order in full, so the invoice becomes PAID and the
        // session closes on its own.
        admin.send("POST", "/billing/sessions/" + session + "/payments", Map.of("method", "CASH", "amount", 2.0),
                Map.of("Idempotency-Key", unique("k")));
        assertThat(stomp.next("invoice.updated").get("payload").get("status").asString()).isEqualTo("PAID");
        assertThat(stomp.next("desk_session.closed").get("payload").get("deskSessionId").asString()).isEqualTo(session);
    }

    // J35
    @Test
    void presenceFollowsEnterLeaveAndDisconnect() throws Exception {
        // A unique table name keeps presence from other tests out of this topic.
        var table = unique("T");
        var observer = stomp(staff("WAITER")).subscribe("/topic/tables/" + table + "/presence");
        var waiterClient = staff("WAITER");
        var name = waiterClient.get("/auth/me").json().get("username").asString();
        var waiter = stomp(waiterClient);
        waiter.session.send("/app/tables/" + table + "/enter", "");
        assertThat(observer.next("presence.updated").get("payload").get("users").valueStream().map(u -> u.asString()))
                .containsExactly(name);
        waiter.session.send("/app/tables/" + table + "/ping", "");
        waiter.session.send("/app/tables/" + table + "/leave", "");
        // The update awaited after the ping and the leave must already show the list empty.
        assertThat(observer.next("presence.updated").get("payload").get("users")).isEmpty();
        waiter.session.send("/app/tables/" + table + "/enter", "");
        assertThat(observer.next("presence.updated").get("payload").get("users")).hasSize(1);
        var secondTab = stomp(waiterClient);
        secondTab.session.send("/app/tables/" + table + "/enter", "");
        // A second connection of the same user entering leaves one entry, so users are listed once
        // however many connections they hold.
        assertThat(observer.next("presence.updated").get("payload").get("users")).hasSize(1);
        secondTab.session.disconnect();
        // Closing one of the user's two connections keeps the user present; only closing the last
        // one removes them.
        assertThat(observer.next("presence.updated").get("payload").get("users")).hasSize(1);
        waiter.session.disconnect();
        assertThat(observer.next("presence.updated").get("payload").get("users")).isEmpty();
    }

    // J36
    @Test
    void metricsComeAtOnceAndEveryTwoSeconds() throws Exception {
        var stomp = stomp(admin());
        long start = System.currentTimeMillis();
        stomp.subscribe("/topic/system/metrics");
        // The first metrics event must come within 1.5 s of subscribing, well before the first
        // regular tick.
        assertThat(stomp.next("system.metrics").get("payload").get("memory").get("usedBytes").asLong()).isPositive();
        assertThat(System.currentTimeMillis() - start).isLessThan(1500);
        // One event is skipped so that the gap is timed between two regular ticks; 1.2–2.8 s
        // brackets the two-second interval.
        stomp.next("system.metrics");
        long tick = System.currentTimeMillis();
        stomp.next("system.metrics");
        assertThat(System.currentTimeMillis() - tick).isBetween(1200L, 2800L);
        stomp.session.disconnect();
    }
}
