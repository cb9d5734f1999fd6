/*
 * Checks login, the current-user endpoints, refresh-token rotation, logout and push-device
 * registration end to end. Most tests work on a freshly created account, so disabling, renaming or
 * password changes never touch the shared admin login. The push-device repository is injected to
 * read device state that the API does not return.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import io.caldabex.apps.tresen.repositories.PushDeviceRepository;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AuthTest extends ApiTest {

    /**
     * Read directly to check a device's enabled flag and whether its row still exists.
     */
    @Autowired
    PushDeviceRepository pushDevices;

    // J3
    @Test
    void loginSetsBothCookiesAndAnswersRolesAndPermissions() {
        var admin = admin();
        // The Client stored both tokens from the login's Set-Cookie headers.
        assertThat(admin.cookies).containsKeys("accessToken", "refreshToken");
        var me = admin.get("/auth/me").json();
        assertThat(me.get("roles").valueStream().map(n -> n.asString())).containsExactly("ADMIN");
        assertThat(me.get("permissions")).hasSize(12);
    }

    @Test
    void wrongPasswordDisabledAndLockedUsersGet401() {
        var admin = admin();
        var name = unique("user");
        // The account is created without roleIds, so it has no roles.
        var id = admin.post("/users", Map.of("username", name, "password", "secret1")).json().get("id").asString();
        var client = new Client();
        // The same client makes all three attempts; the final cookie check shows that none of the
        // refused logins set a cookie.
        assertThat(client.post("/auth/login", Map.of("username", name, "password", "wrong1")).status()).isEqualTo(401);
        // The patch responses are not asserted; the following login shows the effect.
        admin.patch("/users/" + id, Map.of("enabled", false));
        assertThat(client.post("/auth/login", Map.of("username", name, "password", "secret1")).status()).isEqualTo(401);
        // Re-enabling and locking in the same patch isolates the lock as the reason for the third
        // 401.
        admin.patch("/users/" + id, Map.of("enabled", true, "locked", true));
        assertThat(client.post("/auth/login", Map.of("username", name, "password", "secret1")).status()).isEqualTo(401);
        assertThat(client.cookies).isEmpty();
    }

    // J4
    @Test
    void meAnswersTheCallerAnd401WithoutCookie() {
        assertThat(admin().get("/auth/me").json().get("username").asString()).isEqualTo("admin");
        // A fresh Client has no cookies, so both calls are unauthenticated and get 401 rather than
        // 403.
        assertThat(new Client().get("/auth/me").status()).isEqualTo(401);
        assertThat(new Client().get("/desks").status()).isEqualTo(401);
    }

    @Test
    void aUserWithoutThePermissionGets403() {
        // The account is authenticated, so the refusal comes back as 403 (permission), not 401.
        assertThat(staff("USER").get("/menu/categories").status()).isEqualTo(403);
    }

    // J5
    @Test
    void refreshRotatesAndAReplayRevokesEveryToken() {
        var client = staff("WAITER");
        // Copied before the refresh, because the refresh overwrites entries in client.cookies in
        // place.
        var old = new HashMap<>(client.cookies);
        assertThat(client.post("/auth/refresh", null).status()).isEqualTo(200);
        assertThat(client.cookies.get("refreshToken")).isNotEqualTo(old.get("refreshToken"));

        var replay = new Client();
        replay.cookies.putAll(old);
        // Presenting the already rotated refresh token is refused...
        assertThat(replay.post("/auth/refresh", null).status()).isEqualTo(401);
        // ...and afterwards even the newer token held by the original client is refused, so the
        // replay revoked both.
        assertThat(client.post("/auth/refresh", null).status()).isEqualTo(401);
    }

    // J6
    @Test
    void logoutClearsCookiesRevokesTheRefreshTokenAndDisablesPushDevices() {
        var client = staff("WAITER");
        var token = unique("device-");
        assertThat(client.put("/notifications/push-devices", Map.of("token", token, "platform", "IOS")).status())
                .isEqualTo(204);
        // Snapshot taken before logout so the revoked refresh token can be replayed afterwards.
        var old = new HashMap<>(client.cookies);
        assertThat(client.post("/auth/logout", null).status()).isEqualTo(204);
        // Logout answers with empty-valued cookies, which exchange removes from the map.
        assertThat(client.cookies).isEmpty();
        // The device row remains after logout and is only disabled; compare the explicit
        // unregister in pushDevicesRegisterAndUnregister, which deletes it.
        assertThat(pushDevices.findByToken(token).orElseThrow().isEnabled()).isFalse();
        var replay = new Client();
        replay.cookies.putAll(old);
        assertThat(replay.post("/auth/refresh", null).status()).isEqualTo(401);
    }

    // J7
    @Test
    void renameSelfIssuesNewCookiesAndRefusesATakenName() {
        var client = staff("WAITER");
        var name = unique("Neu");
        // Surrounding spaces and capitals are sent on purpose; " NeuXXXXXXXX " must come back as
        // "neuxxxxxxxx".
        var res = client.patch("/auth/me", Map.of("username", " " + name + " "));
        assertThat(res.status()).isEqualTo(200);
        assertThat(res.json().get("username").asString()).isEqualTo(name.toLowerCase());
        // The client's updated cookies still resolve to the renamed user.
        assertThat(client.get("/auth/me").json().get("username").asString()).isEqualTo(name.toLowerCase());
        // The name "admin" is taken by the seeded account, so the request is refused with 400.
        assertThat(client.patch("/auth/me", Map.of("username", "admin")).status()).isEqualTo(400);
    }

    // J8
    @Test
    void ownPasswordChangesOnlyWithTheCurrentOneAndAMatchingRepeat() {
        var admin = admin();
        var name = unique("pw");
        admin.post("/users", Map.of("username", name, "password", "old-pass"));
        var client = login(name, "old-pass");
        // Wrong current password, refused with 400.
        assertThat(client.patch("/auth/me/password", Map.of("currentPassword", "nope",
                "newPassword", "new-pass", "newPasswordRepeat", "new-pass")).status()).isEqualTo(400);
        // Correct current password but a mismatched repeat, also 400.
        assertThat(client.patch("/auth/me/password", Map.of("currentPassword", "old-pass",
                "newPassword", "new-pass", "newPasswordRepeat", "other-pass")).status()).isEqualTo(400);
        assertThat(client.patch("/auth/me/password", Map.of("currentPassword", "old-pass",
                "newPassword", "new-pass", "newPasswordRepeat", "new-pass")).status()).isEqualTo(200);
        // login asserts 200, which proves the new password works.
        login(name, "new-pass");
    }

    // J37
    @Test
    void pushDevicesRegisterAndUnregister() {
        var client = staff("WAITER");
        var token = unique("device-");
        assertThat(client.put("/notifications/push-devices", Map.of("token", token, "platform", "ANDROID")).status())
                .isEqualTo(204);
        assertThat(pushDevices.findByToken(token).orElseThrow().isEnabled()).isTrue();
        // An unknown platform value is refused with 400.
        assertThat(client.put("/notifications/push-devices", Map.of("token", token, "platform", "WINDOWS")).status())
                .isEqualTo(400);
        // send is used because delete() cannot carry a body, and the token goes in the body.
        assertThat(client.send("DELETE", "/notifications/push-devices", Map.of("token", token), Map.of()).status())
                .isEqualTo(204);
        // Unregistering deletes the row instead of disabling it.
        assertThat(pushDevices.findByToken(token)).isEmpty();
    }
}
