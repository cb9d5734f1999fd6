/*
 * Tests of the admin-only system endpoints: host information and the package update run. The
 * update test subscribes over STOMP to the progress and notice topics, starts a run and checks
 * that a second start is refused. It then drains frames for up to ten seconds until the notice
 * arrives, collecting each progress event's kind and checking that every frame carries the
 * returned runId.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SystemTest extends ApiTest {

    // J30
    @Test
    void systemInfoDescribesTheHostForAdmins() {
        var info = admin().get("/system/info").json();
        assertThat(info.get("os").get("name").asString()).isNotBlank();
        assertThat(info.get("cpu").get("availableProcessors").asInt()).isPositive();
        assertThat(info.get("memory").get("totalBytes").asLong()).isPositive();
        assertThat(info.get("disks")).isNotEmpty();
        assertThat(info.get("jvm").get("version").asString()).isEqualTo(System.getProperty("java.version"));
        assertThat(info.get("backendVersion").asString()).isNotBlank();
        assertThat(staff("WAITER").get("/system/info").status()).isEqualTo(403);
    }

    // J31: the package manager found first on PATH is the test's harmless fake-bin/pacman.
    @Test
    void systemUpdateStreamsItsRunAndRefusesASecondOne() throws Exception {
        var admin = admin();
        // Subscribing before the POST lets the listener receive the earliest events of the run,
        // including STARTED.
        var stomp = stomp(admin).subscribe("/topic/system/update").subscribe("/topic/system/update-notice");
        var started = admin.post("/system/update", null);
        assertThat(started.status()).isEqualTo(202);
        var runId = started.json().get("runId").asString();
        // Sent straight after the 202, while the first run is still active, so the server must
        // answer 409.
        assertThat(admin.post("/system/update", null).status()).isEqualTo(409);

        var kinds = new ArrayList<String>();
        String notice = null;
        // The loop ends once a notice arrives or ten seconds pass; on timeout notice stays null
        // and the assertion below fails.
        long end = System.currentTimeMillis() + 10_000;
        while (notice == null && System.currentTimeMillis() < end) {
            var frame = stomp.frames.poll(1, TimeUnit.SECONDS);
            // poll returns null after one second without a frame, and the loop goes back to
            // recheck the deadline.
            if (frame == null) continue;
            var payload = frame.get("payload");
            assertThat(payload.get("runId").asString()).isEqualTo(runId);
            if (frame.get("type").asString().equals("system.update_notice")) {
                notice = payload.get("kind").asString();
            } else {
                kinds.add(payload.get("kind").asString());
                // Only the first progress event, expected to be STARTED, is checked for the
                // package manager name.
                if (kinds.size() == 1) assertThat(payload.get("packageManager").asString()).isEqualTo("pacman");
                if (payload.get("kind").asString().equals("FINISHED")) {
                    assertThat(payload.get("exitCode").asInt()).isZero();
                }
            }
        }
        // Events that arrive after the notice are not collected, so FINISHED has to come before
        // RESTART_REQUIRED for this to pass.
        assertThat(kinds).startsWith("STARTED").endsWith("FINISHED").contains("STDOUT");
        assertThat(notice).isEqualTo("RESTART_REQUIRED");
    }
}
