/*
 * At startup, creates the permission rows, four roles with their permission sets, a first admin
 * account and a demo drinks category, reusing rows it finds by name. Permissions are built first
 * because the role step looks them up in the resulting map. Roles come next because the admin user
 * needs the ADMIN role. Because run is transactional, permission sets put on roles loaded from the
 * repository are written at commit without another save.
 */
package io.caldabex.apps.tresen.config;

import io.caldabex.apps.tresen.models.MenuCategory;
import io.caldabex.apps.tresen.models.MenuItem;
import io.caldabex.apps.tresen.models.Permission;
import io.caldabex.apps.tresen.models.Role;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.MenuCategoryRepository;
import io.caldabex.apps.tresen.repositories.MenuItemRepository;
import io.caldabex.apps.tresen.repositories.PermissionRepository;
import io.caldabex.apps.tresen.repositories.RoleRepository;
import io.caldabex.apps.tresen.repositories.UserRepository;

import jakarta.transaction.Transactional;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Seeds the default permissions / roles / admin user / demo menu at boot time.
 *
 * <p>Run order is set by {@code @Order} so this initializer executes after the
 * {@link SchemaMigrationRunner}. Missing rows are created; role permissions are
 * reset to the configured set on every run.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@Order(10)
public class DataSeeder implements CommandLineRunner {

    /**
     * Every permission name used in ROLE_PERMS must also appear here. The role loop looks names up
     * in the map built from this array, and a missing name would put null into a role's set.
     */
    private static final String[] PERMS = {
            "USER_MANAGE", "ROLE_MANAGE",
            "ORDER_READ", "ORDER_WRITE",
            "BILLING_READ", "BILLING_WRITE",
            "KITCHEN_VIEW", "KITCHEN_UPDATE",
            "MENU_READ", "MENU_WRITE",
            "APP_CONFIG_READ", "APP_CONFIG_WRITE",
    };

    /**
     * Desired permissions for each role, where USER gets none. Map.of has no fixed iteration
     * order, so roles are processed in an unspecified order, which is harmless because each role
     * is handled on its own.
     */
    private static final Map<String, Set<String>> ROLE_PERMS = Map.of(
            "ADMIN", Set.of(
                    "USER_MANAGE", "ROLE_MANAGE", "ORDER_READ", "ORDER_WRITE",
                    "BILLING_READ", "BILLING_WRITE", "KITCHEN_VIEW", "KITCHEN_UPDATE",
                    "MENU_READ", "MENU_WRITE", "APP_CONFIG_READ", "APP_CONFIG_WRITE"),
            "WAITER", Set.of("ORDER_READ", "ORDER_WRITE", "BILLING_READ", "BILLING_WRITE", "MENU_READ"),
            "KITCHEN", Set.of("ORDER_READ", "KITCHEN_VIEW", "KITCHEN_UPDATE", "MENU_READ"),
            "USER", Set.of()
    );

    private final PermissionRepository permissionRepository;
    private final RoleRepository roleRepository;
    private final UserRepository userRepository;
    private final MenuCategoryRepository menuCategoryRepository;
    private final MenuItemRepository menuItemRepository;
    private final PasswordEncoder passwordEncoder;
    private final AdminProperties adminProperties;

    @Override
    @Transactional
    public void run(String... args) {
        // Each name resolves to the stored row or to a newly saved one, so a rerun reuses existing
        // permissions instead of duplicating them.
        Map<String, Permission> perms = new HashMap<>();
        for (String p : PERMS) {
            Permission existing = permissionRepository.findByName(p)
                    .orElseGet(() -> permissionRepository.save(Permission.builder().name(p).build()));
            perms.put(p, existing);
        }

        Map<String, Role> roles = new HashMap<>();
        for (var entry : ROLE_PERMS.entrySet()) {
            String name = entry.getKey();
            Set<Permission> rolePerms = new HashSet<>();
            entry.getValue().forEach(pn -> rolePerms.add(perms.get(pn)));
            // A new role is saved with the set already attached. An existing role gets the set
            // through the setter below, which replaces whatever it had: a WAITER given MENU_WRITE
            // by hand loses it on the next start.
            Role role = roleRepository.findByName(name)
                    .orElseGet(() -> roleRepository.save(Role.builder().name(name).permissions(rolePerms).build()));
            // Keep the role's permissions in sync with the desired set.
            role.setPermissions(rolePerms);
            roles.put(name, role);
        }

        // Initial admin from config (only if not already present).
        String adminUsername = adminProperties.getSeedUsername().toLowerCase(java.util.Locale.ROOT).trim();
        // The username was normalised first, so " Admin " becomes "admin" and the existence check
        // matches the stored form. An existing admin is left untouched, so changing the seed
        // password later does not change that account.
        if (!userRepository.existsByUsername(adminUsername)) {
            User admin = User.builder()
                    .username(adminUsername)
                    .passwordHash(passwordEncoder.encode(adminProperties.getSeedPassword()))
                    .enabled(true)
                    .locked(false)
                    .roles(new HashSet<>(Set.of(roles.get("ADMIN"))))
                    .build();
            userRepository.save(admin);
            log.info("Seeded admin user '{}'", adminUsername);
        }

        // Demo menu.
        if (!menuCategoryRepository.existsByName("Drinken")) {
            // The only guard is the category name. If "Drinken" already exists, no items are
            // added, even if its items were deleted.
            MenuCategory c = menuCategoryRepository.save(MenuCategory.builder().name("Drinken").build());
            menuItemRepository.save(MenuItem.builder().name("Coca Cola").price(2.5).category(c).build());
            menuItemRepository.save(MenuItem.builder().name("Eiste Pfirsich").price(3.5).category(c).build());
            menuItemRepository.save(MenuItem.builder().name("Eiste Zitrone").price(3.5).category(c).build());
        }
    }
}
