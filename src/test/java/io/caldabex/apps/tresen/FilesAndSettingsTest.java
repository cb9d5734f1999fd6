/*
 * Checks file uploads and the settings endpoints end to end. It covers scope-dependent upload
 * permissions, the headers on served files, refusals for content, extension, size and dimensions,
 * app settings with their derived public config, and server configuration that rewrites env and
 * Caddy files under the test ROOT. Tests that change settings restore them in finally blocks, so
 * later tests see the defaults again. The server-management properties bean is injected so that
 * management can be switched off and on at runtime.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import io.caldabex.apps.tresen.config.ServerManagementProperties;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class FilesAndSettingsTest extends ApiTest {

    /**
     * Toggled in the server test to produce the 409 responses.
     */
    @Autowired
    ServerManagementProperties serverManagement;

    // J27
    @Test
    void filesAreUploadedPerScopeServedSafelyAndDeletedByAdmins() {
        var admin = admin();
        // The MENU_WRITE permission is looked up by name in the permission list.
        var permission = admin.get("/permissions").json().valueStream()
                .filter(p -> p.get("name").asString().equals("MENU_WRITE")).findFirst().orElseThrow();
        // A role holding only that permission, given to a new user, limits what that user may
        // upload.
        var role = admin.post("/roles", Map.of("name", unique("MENU_"),
                "permissionIds", List.of(permission.get("id").asString()))).json().get("id").asString();
        var name = unique("chef");
        admin.post("/users", Map.of("username", name, "password", "chef-pass", "roleIds", List.of(role)));
        var chef = login(name, "chef-pass");
        // The same user may upload to MENU_ITEM but gets 403 for DESK.
        assertThat(chef.upload("/files/upload?scope=DESK", "d.png", "image/png", Images.png()).status()).isEqualTo(403);
        var uploaded = chef.upload("/files/upload?scope=MENU_ITEM", "m.png", "image/png", Images.png());
        assertThat(uploaded.status()).isEqualTo(200);
        var id = uploaded.json().get("id").asString();

        // A waiter who did not upload the file can still read it; the headers below are checked on
        // that response.
        var file = staff("WAITER").get("/files/" + id);
        assertThat(file.header("Content-Type")).isEqualTo("image/png");
        assertThat(file.header("X-Content-Type-Options")).isEqualTo("nosniff");
        assertThat(file.header("Content-Security-Policy")).contains("default-src 'none'");
        // The bytes are served back unchanged.
        assertThat(file.raw().body()).isEqualTo(Images.png());

        // Non-image bytes declared as image/png are refused with 400.
        assertThat(admin.upload("/files/upload?scope=DESK", "d.png", "image/png", "hello".getBytes()).status())
                .isEqualTo(400);
        // A .txt name is refused even with valid PNG bytes.
        assertThat(admin.upload("/files/upload?scope=DESK", "d.txt", "image/png", Images.png()).status()).isEqualTo(400);
        // copyOf pads the PNG with zeros to 3000 bytes, above the 2000-byte max-file-size set in
        // ApiTest.
        var big = java.util.Arrays.copyOf(Images.png(), 3000);
        assertThat(admin.upload("/files/upload?scope=DESK", "d.png", "image/png", big).status()).isEqualTo(400);
        // This refusal is identified by its message rather than only by its status.
        var huge = admin.upload("/files/upload?scope=DESK", "h.png", "image/png", Images.claimingSize(20_000, 20_000));
        assertThat(huge.json().get("message").asString()).isEqualTo("Image dimensions exceed limits");

        // Only the admin may delete; afterwards the id answers 400, not 404.
        assertThat(chef.delete("/files/" + id).status()).isEqualTo(403);
        assertThat(admin.delete("/files/" + id).status()).isEqualTo(204);
        assertThat(admin.get("/files/" + id).status()).isEqualTo(400);
    }

    // J28
    @Test
    void appSettingsAreUpdatedAndBadValuesRefused() {
        var admin = admin();
        // The finally block restores the names even when an assertion fails.
        try {
            var updated = admin.patch("/admin/settings", Map.of("appName", " Bar Mitte ", "shortName", "Mitte",
                    "publicBaseUrl", "https://bar.example/", "apiPath", "/api"));
            assertThat(updated.status()).isEqualTo(200);
            assertThat(updated.json().get("appName").asString()).isEqualTo("Bar Mitte");
            assertThat(updated.json().get("server").get("siteAddress").asString()).isEqualTo("bar.example");
            // The public config is read without any login.
            var config = new Client().get("/public/config").json();
            assertThat(config.get("apiUrl").asString()).isEqualTo("https://bar.example/api");
            assertThat(config.get("wsUrl").asString()).isEqualTo("wss://bar.example/ws");
            assertThat(admin.get("/admin/settings").json().get("shortName").asString()).isEqualTo("Mitte");

            // An avatar-scope asset is used below as an invalid logo.
            var avatar = admin.upload("/files/upload?scope=USER_AVATAR", "a.png", "image/png", Images.png());
            // Each bad value is merged over a minimal valid body, so exactly one field causes the
            // 400: an ftp scheme, an apiPath with a trailing slash, and a logo from the wrong
            // scope.
            for (var bad : List.of(Map.of("publicBaseUrl", "ftp://bar.example"), Map.of("apiPath", "/api/"),
                    Map.of("logoAssetId", avatar.json().get("id").asString()))) {
                var body = new HashMap<String, Object>(Map.of("appName", "X", "shortName", "X"));
                body.putAll(bad);
                assertThat(admin.patch("/admin/settings", body).status()).isEqualTo(400);
            }
            // The refused patches did not overwrite the earlier valid update.
            assertThat(admin.get("/admin/settings").json().get("appName").asString()).isEqualTo("Bar Mitte");
            assertThat(staff("WAITER").get("/admin/settings").status()).isEqualTo(403);
        } finally {
            admin.patch("/admin/settings", Map.of("appName", "Tresen", "shortName", "Tresen"));
        }
    }

    // J29
    @Test
    void serverConfigurationIsDescribedUpdatedAndItsSecretsRotated() throws Exception {
        // The env files live under ROOT/etc/tresen, where the application looks via TRESEN_ROOT.
        // They are written before any request so the describe call reads them.
        var backendEnv = ROOT.resolve("etc/tresen/backend.env");
        var appEnv = ROOT.resolve("etc/tresen/app.env");
        Files.createDirectories(backendEnv.getParent());
        Files.writeString(backendEnv, "# backend\nCUSTOM_FLAG=1\nSERVER_PORT=8080\nSPRING_DATASOURCE_PASSWORD=old\n");
        Files.writeString(appEnv, "PORT=3000\n");
        var admin = admin();
        // The base URL is set so that the generated Caddy site uses bar.example.
        admin.patch("/admin/settings", Map.of("appName", "Tresen", "shortName", "Tresen",
                "publicBaseUrl", "https://bar.example"));

        var described = admin.get("/admin/settings/server").json();
        var variables = described.get("backendEnvironment");
        // Keys keep file order, and the comment line is not listed as a variable.
        assertThat(variables.findValuesAsString("key")).containsExactly("CUSTOM_FLAG", "SERVER_PORT",
                "SPRING_DATASOURCE_PASSWORD");
        // CUSTOM_FLAG is listed but not editable; the password entry is marked secret and its
        // value is returned as null.
        assertThat(variables.get(0).get("editable").asBoolean()).isFalse();
        assertThat(variables.get(2).get("secret").asBoolean()).isTrue();
        assertThat(variables.get(2).get("value").isNull()).isTrue();

        var update = new HashMap<String, Object>(Map.of("webserver", "caddy", "tlsMode", "internal",
                "backendPort", 8081, "uiPort", 3001, "backendAddress", "127.0.0.1", "uiHost", "127.0.0.1",
                "nodeEnvironment", "production", "cookieSecure", true, "cookieSameSite", "Lax",
                "corsOrigins", "https://bar.example"));
        // Added separately because Map.of takes at most ten pairs and the map above already has
        // ten.
        update.put("storageBaseDir", "/srv/tresen/storage");
        var updated = admin.patch("/admin/settings/server", update).json();
        assertThat(updated.get("webserver").asString()).isEqualTo("caddy");
        assertThat(updated.get("restartScheduled").asBoolean()).isTrue();
        // The comment and CUSTOM_FLAG survive and SERVER_PORT is rewritten in place to 8081, while
        // the new keys are added.
        assertThat(Files.readString(backendEnv)).contains("# backend\nCUSTOM_FLAG=1\nSERVER_PORT=8081\n",
                "TRESEN_WEBSERVER=caddy", "APP_CORS_ALLOWED_ORIGINS=https://bar.example");
        assertThat(Files.readString(appEnv)).contains("PORT=3001", "NODE_ENV=production");
        // The generated site file proxies /ws and the backend to 8081 and the UI to 3001.
        var site = Files.readString(ROOT.resolve("etc/caddy/Caddyfile.d/tresen.caddy"));
        assertThat(site).contains("bar.example {", "tls internal", "handle /ws*", "reverse_proxy 127.0.0.1:8081",
                "reverse_proxy 127.0.0.1:3001");
        // The main Caddyfile imports every file in the Caddyfile.d directory under ROOT.
        assertThat(Files.readString(ROOT.resolve("etc/caddy/Caddyfile")))
                .contains("import " + ROOT.resolve("etc/caddy/Caddyfile.d") + "/*");

        // Snapshot used to prove that refused and blocked requests leave the file untouched.
        var before = Files.readString(backendEnv);
        update.put("webserver", "apache");
        // An unsupported webserver value and a short JWT secret are both refused with 400.
        assertThat(admin.patch("/admin/settings/server", update).status()).isEqualTo(400);
        assertThat(admin.patch("/admin/settings/server/secrets", Map.of("jwtSecret", "too-short")).status())
                .isEqualTo(400);
        // With management disabled, even valid changes get 409. The finally block re-enables it,
        // because this bean is shared with the rest of the run.
        serverManagement.setEnabled(false);
        try {
            update.put("webserver", "nginx");
            assertThat(admin.patch("/admin/settings/server", update).status()).isEqualTo(409);
            assertThat(admin.patch("/admin/settings/server/secrets", Map.of("adminPassword", "x")).status())
                    .isEqualTo(409);
        } finally {
            serverManagement.setEnabled(true);
        }
        // Neither the refused nor the blocked calls wrote to the env file.
        assertThat(Files.readString(backendEnv)).isEqualTo(before);
        assertThat(staff("WAITER").get("/admin/settings/server").status()).isEqualTo(403);

        try {
            var rotated = admin.patch("/admin/settings/server/secrets", Map.of("adminPassword", "rotated-pass",
                    "dbPassword", "db-pass-2", "jwtSecret", "")).json();
            // Rotating secrets also schedules a restart, and the new values appear in backend.env.
            assertThat(rotated.get("restartScheduled").asBoolean()).isTrue();
            assertThat(Files.readString(backendEnv)).contains("SPRING_DATASOURCE_PASSWORD=db-pass-2",
                    "APP_ADMIN_SEED_PASSWORD=rotated-pass").doesNotContain("APP_JWT_SECRET");
            // The rotated admin password works at once.
            login("admin", "rotated-pass");
        } finally {
            // Restores ADMIN_PASSWORD through the admin client from before the rotation, because
            // every other test logs in with it.
            admin.patch("/admin/settings/server/secrets", Map.of("adminPassword", ADMIN_PASSWORD));
            admin.patch("/admin/settings", Map.of("appName", "Tresen", "shortName", "Tresen"));
        }
    }
}
