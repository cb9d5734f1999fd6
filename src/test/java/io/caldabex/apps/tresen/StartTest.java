/*
 * Integration tests for first-start seeding and for the endpoints that need no login, driven
 * through ApiTest's HTTP clients. The first test checks the seeded permissions, roles and the
 * "Drinken" menu category through the admin API. It then sums the row counts of five repositories,
 * calls the seeder again and requires the sum to be unchanged. The second test reads the public
 * config anonymously, then sets and clears a logo asset through the admin settings and fetches it
 * without a login.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import io.caldabex.apps.tresen.config.DataSeeder;
import io.caldabex.apps.tresen.repositories.MenuCategoryRepository;
import io.caldabex.apps.tresen.repositories.MenuItemRepository;
import io.caldabex.apps.tresen.repositories.PermissionRepository;
import io.caldabex.apps.tresen.repositories.RoleRepository;
import io.caldabex.apps.tresen.repositories.UserRepository;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StartTest extends ApiTest {

    @Autowired
    DataSeeder dataSeeder;
    @Autowired
    PermissionRepository permissions;
    @Autowired
    RoleRepository roles;
    @Autowired
    UserRepository users;
    @Autowired
    MenuCategoryRepository categories;
    @Autowired
    MenuItemRepository items;

    // J1
    @Test
    void startSeedsOnceAndASecondRunAddsNothing() {
        var admin = admin();
        assertThat(admin.get("/permissions").json()).hasSize(12);
        assertThat(admin.get("/roles").json().findValuesAsString("name"))
                .contains("ADMIN", "WAITER", "KITCHEN", "USER");
        var drinks = admin.get("/menu/categories").json().valueStream()
                .filter(c -> c.get("name").asString().equals("Drinken")).findFirst().orElseThrow();
        assertThat(admin.get("/menu/categories/" + drinks.get("id").asString() + "/items").json()).hasSize(3);

        // Summing all five counts means a repeated seed that inserts rows into any of these tables
        // changes the total and fails the equality check below.
        long before = permissions.count() + roles.count() + users.count() + categories.count() + items.count();
        dataSeeder.run();
        assertThat(permissions.count() + roles.count() + users.count() + categories.count() + items.count())
                .isEqualTo(before);
    }

    // J2
    @Test
    void publicConfigAndLogoNeedNoLogin() {
        var anonymous = new Client();
        var config = anonymous.get("/public/config");
        assertThat(config.status()).isEqualTo(200);
        assertThat(config.json().get("appName").asString()).isEqualTo("Tresen");
        assertThat(config.json().get("apiUrl").asString()).startsWith("http://localhost:");
        assertThat(config.json().get("wsUrl").asString()).startsWith("ws://").endsWith("/ws");
        assertThat(config.json().get("backendVersion").asString()).isNotBlank();

        var admin = admin();
        // This patch omits logoAssetId, and the next line expects a 404, so the test relies on it
        // leaving no logo configured whatever earlier tests stored.
        admin.patch("/admin/settings", Map.of("appName", "Tresen", "shortName", "Tresen"));
        assertThat(anonymous.get("/public/logo").status()).isEqualTo(404);
        var logo = admin.upload("/files/upload?scope=GENERIC", "logo.png", "image/png", Images.png());
        admin.patch("/admin/settings", Map.of("appName", "Tresen", "shortName", "Tresen",
                "logoAssetId", logo.json().get("id").asString()));
        var image = anonymous.get("/public/logo");
        assertThat(image.status()).isEqualTo(200);
        assertThat(image.header("Content-Type")).isEqualTo("image/png");
        // The served bytes must equal the uploaded ones, so the public endpoint has to return the
        // stored asset unchanged.
        assertThat(image.raw().body()).isEqualTo(Images.png());
        // Clears the logo again so that later tests start from the same settings.
        admin.patch("/admin/settings", Map.of("appName", "Tresen", "shortName", "Tresen"));
    }
}
