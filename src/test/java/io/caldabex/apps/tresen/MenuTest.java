/*
 * Checks menu categories and the items nested under them through admin and WAITER clients.
 * Category names must be unique, waiters can read categories but not create them, and deleting a
 * category works even while it holds items. Items are reachable only under their own category. An
 * item's picture must be an upload made with the MENU_ITEM scope, and it can be cleared with a
 * flag.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MenuTest extends ApiTest {

    // J15
    @Test
    void categoriesAreManagedWithUniqueNames() {
        var admin = admin();
        var name = unique("Kat");
        var created = admin.post("/menu/categories", Map.of("name", name));
        assertThat(created.status()).isEqualTo(200);
        var id = created.json().get("id").asString();
        // Posting the same name again is rejected with 400 because category names are unique.
        assertThat(admin.post("/menu/categories", Map.of("name", name)).status()).isEqualTo(400);
        assertThat(admin.patch("/menu/categories/" + id, Map.of("name", name + "2")).json().get("name").asString())
                .isEqualTo(name + "2");
        // Renaming to "Drinken" is also expected to fail with 400, the duplicate-name result,
        // which relies on a category of that name already existing.
        assertThat(admin.patch("/menu/categories/" + id, Map.of("name", "Drinken")).status()).isEqualTo(400);
        var waiter = staff("WAITER");
        assertThat(waiter.get("/menu/categories/" + id).json().get("name").asString()).isEqualTo(name + "2");
        assertThat(waiter.post("/menu/categories", Map.of("name", unique("K"))).status()).isEqualTo(403);
        // An item is added first, so the 204 below shows a category can be deleted while it still
        // holds items.
        admin.post("/menu/categories/" + id + "/items", Map.of("name", "Suppe", "price", 4.5));
        assertThat(admin.delete("/menu/categories/" + id).status()).isEqualTo(204);
        assertThat(admin.get("/menu/categories/" + id).status()).isEqualTo(404);
    }

    // J16
    @Test
    void itemsLiveUnderTheirCategory() {
        var admin = admin();
        var category = admin.post("/menu/categories", Map.of("name", unique("Kat"))).json().get("id").asString();
        var other = admin.post("/menu/categories", Map.of("name", unique("Kat"))).json().get("id").asString();
        // The picture is uploaded with the MENU_ITEM scope; the item then echoes the picture
        // together with that scope.
        var picture = admin.upload("/files/upload?scope=MENU_ITEM", "soup.png", "image/png", Images.png())
                .json().get("id").asString();
        var item = admin.post("/menu/categories/" + category + "/items",
                Map.of("name", "Suppe", "price", 4.5, "priority", 2, "pictureId", picture));
        assertThat(item.status()).isEqualTo(200);
        assertThat(item.json().get("picture").get("scope").asString()).isEqualTo("MENU_ITEM");
        var id = item.json().get("id").asString();
        var items = "/menu/categories/" + category + "/items";
        assertThat(ids(admin.get(items).json())).containsExactly(id);
        assertThat(admin.get(items + "/" + id).json().get("price").asDouble()).isEqualTo(4.5);
        // The item id looked up under a different category gives 404, so items resolve only under
        // their own category.
        assertThat(admin.get("/menu/categories/" + other + "/items/" + id).status()).isEqualTo(404);
        // clearPicture removes the picture in the same patch that changes the price.
        var updated = admin.patch(items + "/" + id, Map.of("price", 5.0, "clearPicture", true)).json();
        assertThat(updated.get("price").asDouble()).isEqualTo(5.0);
        assertThat(updated.get("picture").isNull()).isTrue();
        var generic = admin.upload("/files/upload?scope=GENERIC", "g.png", "image/png", Images.png())
                .json().get("id").asString();
        // An upload made with the GENERIC scope is refused as an item picture with 400.
        assertThat(admin.patch(items + "/" + id, Map.of("pictureId", generic)).status()).isEqualTo(400);
        // Deleting through the wrong category also gives 404 and leaves the item in place for the
        // real delete.
        assertThat(admin.delete("/menu/categories/" + other + "/items/" + id).status()).isEqualTo(404);
        assertThat(admin.delete(items + "/" + id).status()).isEqualTo(204);
        assertThat(admin.get(items).json()).isEmpty();
    }
}
