/*
 * Checks user and role management by an admin client. A new user with the WAITER role gets exactly
 * the waiter permissions and is refused the user list. Locking blocks login, and a password change
 * needs a matching repeat. Roles are created with permission ids, renamed, cleared of permissions
 * and deleted, while a waiter is refused the role list.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StaffAndRolesTest extends ApiTest {

    // J9
    @Test
    void adminManagesAWaiterWhoGetsOnlyWaiterPermissions() {
        var admin = admin();
        var name = unique("Kellner");
        // The role id is looked up by name through the roleId helper, and createdBy records the
        // admin who made the user.
        var created = admin.post("/users", Map.of("username", name, "password", "first-pass",
                "roleIds", List.of(roleId(admin, "WAITER"))));
        assertThat(created.status()).isEqualTo(200);
        var id = created.json().get("id").asString();
        assertThat(created.json().get("createdBy").get("username").asString()).isEqualTo("admin");
        // The listing shows the name in lower case, so usernames are stored lowercased.
        assertThat(admin.get("/users").json().findValuesAsString("username")).contains(name.toLowerCase());
        // The same name again is rejected with 400 as a duplicate.
        assertThat(admin.post("/users", Map.of("username", name, "password", "x-pass")).status()).isEqualTo(400);

        var waiter = login(name.toLowerCase(), "first-pass");
        // The WAITER role carries exactly these five permissions.
        assertThat(waiter.get("/auth/me").json().get("permissions").valueStream().map(p -> p.asString()))
                .containsExactlyInAnyOrder("ORDER_READ", "ORDER_WRITE", "BILLING_READ", "BILLING_WRITE", "MENU_READ");
        assertThat(waiter.get("/users").status()).isEqualTo(403);

        assertThat(admin.patch("/users/" + id, Map.of("locked", true)).json().get("locked").asBoolean()).isTrue();
        // A fresh client without cookies is refused login with 401 while the user is locked.
        assertThat(new Client().post("/auth/login", Map.of("username", name, "password", "first-pass")).status())
                .isEqualTo(401);
        admin.patch("/users/" + id, Map.of("locked", false));
        // A repeat that differs from the password gives 400 and leaves the password unchanged.
        assertThat(admin.patch("/users/" + id + "/password",
                Map.of("password", "next-pass", "passwordRepeat", "other-pass")).status()).isEqualTo(400);
        assertThat(admin.patch("/users/" + id + "/password",
                Map.of("password", "next-pass", "passwordRepeat", "next-pass")).status()).isEqualTo(200);
        // Logging in with the mixed-case name succeeds, so login ignores the case of the username.
        login(name, "next-pass");
        // An unknown user id gives 404.
        assertThat(admin.patch("/users/" + java.util.UUID.randomUUID(), Map.of("locked", true)).status()).isEqualTo(404);
    }

    // J10
    @Test
    void rolesAreListedCreatedUpdatedAndDeletedByRoleManagers() {
        var admin = admin();
        var permissions = admin.get("/permissions").json();
        // The id of MENU_READ is found by name in the permission list.
        var menuRead = permissions.valueStream().filter(p -> p.get("name").asString().equals("MENU_READ"))
                .findFirst().orElseThrow().get("id").asString();
        var name = unique("ROLE_");
        var role = admin.post("/roles", Map.of("name", name, "permissionIds", List.of(menuRead)));
        assertThat(role.status()).isEqualTo(200);
        assertThat(role.json().get("permissions").findValuesAsString("name")).containsExactly("MENU_READ");
        // Posting the same role name again gives 400.
        assertThat(admin.post("/roles", Map.of("name", name)).status()).isEqualTo(400);

        var id = role.json().get("id").asString();
        // An empty permissionIds list removes all permissions while the role is renamed.
        var updated = admin.patch("/roles/" + id, Map.of("name", name + "X", "permissionIds", List.of()));
        assertThat(updated.json().get("name").asString()).isEqualTo(name + "X");
        assertThat(updated.json().get("permissions")).isEmpty();
        assertThat(admin.delete("/roles/" + id).status()).isEqualTo(204);
        assertThat(admin.get("/roles").json().findValuesAsString("name")).doesNotContain(name + "X");

        // A waiter is refused the role list with 403.
        assertThat(staff("WAITER").get("/roles").status()).isEqualTo(403);
    }
}
