package io.caldabex.apps.tresen.config;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * One-shot schema cleanup that runs before the other startup runners.
 *
 * <p>Drops obsolete columns, tables and constraints. Idempotent via
 * {@code IF EXISTS} so reruns are safe; failures are only logged.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@Order(0)
public class SchemaMigrationRunner implements CommandLineRunner {

  private final JdbcTemplate jdbc;

  /**
   * Order 0 puts this ahead of DataSeeder (order 10). Each statement is isolated, so one failure
   * skips only that step.
   */
  @Override
  public void run(String... args) {
    // IF EXISTS covers only the column; if the table itself is absent, the ALTER fails and is
    // logged as a warning.
    drop("ALTER TABLE desks DROP COLUMN IF EXISTS picture_url", "desks.picture_url");
    drop("DROP TABLE IF EXISTS menu_category_items_mapping", "menu_category_items_mapping");
    drop("ALTER TABLE menu_items DROP COLUMN IF EXISTS picture_url", "menu_items.picture_url");
    // Allow two menu items to share the same display name.
    drop("ALTER TABLE menu_items DROP CONSTRAINT IF EXISTS menu_items_display_name_key",
        "menu_items.display_name unique");
    // Allow users to be saved with last_login = null.
    drop("ALTER TABLE users ALTER COLUMN last_login DROP NOT NULL", "users.last_login not-null constraint");
  }

  /**
   * Exceptions are logged at warn and swallowed so startup continues. The debug line also prints
   * when there was nothing to drop.
   */
  private void drop(String sql, String what) {
    try {
      jdbc.execute(sql);
      log.debug("Schema migration: {} removed (if existed).", what);
    } catch (Exception e) {
      log.warn("Schema migration {} failed: {}", what, e.getMessage());
    }
  }
}
