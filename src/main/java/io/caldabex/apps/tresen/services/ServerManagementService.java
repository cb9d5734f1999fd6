/*
 * Reads and rewrites the backend and UI env files, writes a Caddy or nginx site file from those
 * values and the app settings, and restarts tresen.target. describe reads both files again on
 * every call and fills gaps from Spring properties and defaults. update, rotateSecrets and
 * synchronize write their files first and then call scheduleRestart. scheduleRestart folds quick
 * successive requests into one restart that runs two seconds later on a single daemon thread. The
 * restartScheduled flag is shared between request threads and that thread; update and
 * rotateSecrets refuse with 409 while management is disabled, whereas synchronize then does
 * nothing.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.config.AdminProperties;
import io.caldabex.apps.tresen.config.JwtProperties;
import io.caldabex.apps.tresen.config.ServerManagementProperties;
import io.caldabex.apps.tresen.config.StorageProperties;
import io.caldabex.apps.tresen.dtos.RotateServerSecretsRequest;
import io.caldabex.apps.tresen.dtos.ServerConfigurationResponse;
import io.caldabex.apps.tresen.dtos.ServerConfigurationResponse.EnvironmentVariable;
import io.caldabex.apps.tresen.dtos.UpdateServerConfigurationRequest;
import io.caldabex.apps.tresen.models.AppSettings;
import io.caldabex.apps.tresen.repositories.UserRepository;

import jakarta.annotation.PreDestroy;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

/**
 * Manages the host the service runs on: the backend's and the UI app's env files, the web
 * server's site file, and the restart of tresen.target that makes them take effect.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ServerManagementService {

    /**
     * The values update accepts after trimming and lowercasing. With none, writeSite writes no
     * file and synchronize returns early.
     */
    private static final Set<String> WEBSERVERS = Set.of("caddy", "nginx", "none");
    /** automatic certificates, Caddy's own CA ("tls internal"), or plain HTTP. */
    private static final Set<String> TLS_MODES = Set.of("auto", "internal", "off");

    // Backend env file: the service reads these through Spring's environment binding.
    private static final String WEBSERVER = "TRESEN_WEBSERVER";
    private static final String TLS_MODE = "TRESEN_TLS_MODE";
    private static final String BACKEND_PORT = "SERVER_PORT";
    private static final String BACKEND_ADDRESS = "SERVER_ADDRESS";
    private static final String COOKIE_SECURE = "APP_JWT_COOKIE_SECURE";
    private static final String COOKIE_SAME_SITE = "APP_JWT_COOKIE_SAME_SITE";
    private static final String CORS_ORIGINS = "APP_CORS_ALLOWED_ORIGINS";
    private static final String STORAGE_BASE_DIR = "APP_STORAGE_BASE_DIR";
    private static final String DB_PASSWORD = "SPRING_DATASOURCE_PASSWORD";
    private static final String JWT_SECRET = "APP_JWT_SECRET";
    private static final String ADMIN_PASSWORD = "APP_ADMIN_SEED_PASSWORD";
    // UI app env file.
    private static final String UI_PORT = "PORT";
    private static final String UI_HOST = "HOST";
    private static final String NODE_ENV = "NODE_ENV";

    /**
     * Marks which keys the response flags as editable. The last three are secrets that only
     * rotateSecrets writes; update never puts them.
     */
    private static final Set<String> BACKEND_EDITABLE = Set.of(WEBSERVER, TLS_MODE, BACKEND_PORT, BACKEND_ADDRESS,
            COOKIE_SECURE, COOKIE_SAME_SITE, CORS_ORIGINS, STORAGE_BASE_DIR, DB_PASSWORD, JWT_SECRET, ADMIN_PASSWORD);
    /**
     * The keys of the UI app env file that update rewrites.
     */
    private static final Set<String> APP_EDITABLE = Set.of(UI_PORT, UI_HOST, NODE_ENV);

    private final ServerManagementProperties props;
    private final JwtProperties jwtProperties;
    private final StorageProperties storageProperties;
    private final AdminProperties adminProperties;
    private final Environment environment;
    private final UserRepository userRepository;
    private final PasswordEncoder passwordEncoder;
    private final JdbcTemplate jdbc;

    /**
     * True from the moment a restart is scheduled until restart finishes, so concurrent callers
     * queue at most one restart.
     */
    private final AtomicBoolean restartScheduled = new AtomicBoolean();
    /**
     * One daemon thread runs restarts one at a time and does not keep the JVM from exiting.
     */
    private final ScheduledExecutorService restartExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "server-management-restart");
        t.setDaemon(true);
        return t;
    });

    /**
     * shutdownNow drops a pending restart and interrupts one in progress; restart then restores
     * the interrupt flag.
     */
    @PreDestroy
    void shutdown() {
        restartExecutor.shutdownNow();
    }

    /**
     * Values in the env files win; the running configuration and literals are only fallbacks for
     * keys the files lack.
     */
    public ServerConfigurationResponse describe(AppSettings settings) {
        var backend = readEnv(props.getBackendEnvFile());
        var app = readEnv(props.getAppEnvFile());
        // A port comes from the file, then Spring's property, then a literal. With no SERVER_PORT
        // line and no server.port set, backendPort is 8080. A non-numeric port in either file
        // makes parseInt throw.
        return new ServerConfigurationResponse(
                backend.getOrDefault(WEBSERVER, "none"),
                backend.getOrDefault(TLS_MODE, "auto"),
                siteAddress(settings),
                Integer.parseInt(backend.getOrDefault(BACKEND_PORT, environment.getProperty("server.port", "8080"))),
                Integer.parseInt(app.getOrDefault(UI_PORT, "3000")),
                backend.getOrDefault(BACKEND_ADDRESS, environment.getProperty("server.address", "127.0.0.1")),
                app.getOrDefault(UI_HOST, "127.0.0.1"),
                app.getOrDefault(NODE_ENV, "production"),
                Boolean.parseBoolean(backend.getOrDefault(COOKIE_SECURE, String.valueOf(jwtProperties.isCookieSecure()))),
                backend.getOrDefault(COOKIE_SAME_SITE, jwtProperties.getCookieSameSite()),
                backend.getOrDefault(CORS_ORIGINS, environment.getProperty("app.cors.allowed-origins", "")),
                backend.getOrDefault(STORAGE_BASE_DIR, storageProperties.getBaseDir()),
                props.getBackendWorkingDirectory(),
                props.getUiWorkingDirectory(),
                props.getRuntimeRoot(),
                props.getBackendEnvFile(),
                props.getAppEnvFile(),
                props.getCaddyConfigFile(),
                props.getNginxConfigFile(),
                variables(backend, BACKEND_EDITABLE),
                variables(app, APP_EDITABLE),
                props.isEnabled(),
                restartScheduled.get());
    }

    /**
     * Every value is checked before the first file is written, so a refused request changes
     * nothing.
     */
    public ServerConfigurationResponse update(UpdateServerConfigurationRequest req, AppSettings settings) {
        // Throws 409 before any value is read when management is disabled.
        requireEnabled();
        // Normalizes the value before the set check, so " Caddy " is accepted and stored as caddy;
        // the error message shows the raw input.
        var webserver = req.webserver().trim().toLowerCase(Locale.ROOT);
        var tlsMode = req.tlsMode().trim().toLowerCase(Locale.ROOT);
        if (!WEBSERVERS.contains(webserver)) {
            throw new IllegalArgumentException("Unbekannter Webserver: " + req.webserver());
        }
        if (!TLS_MODES.contains(tlsMode)) {
            throw new IllegalArgumentException("Unbekannter TLS-Modus: " + req.tlsMode());
        }
        // Insertion order fixes the order in which writeEnv appends keys missing from the file.
        var backend = new LinkedHashMap<String, String>();
        backend.put(WEBSERVER, webserver);
        backend.put(TLS_MODE, tlsMode);
        backend.put(BACKEND_PORT, String.valueOf(req.backendPort()));
        backend.put(BACKEND_ADDRESS, req.backendAddress().trim());
        backend.put(COOKIE_SECURE, String.valueOf(req.cookieSecure()));
        backend.put(COOKIE_SAME_SITE, req.cookieSameSite().trim());
        backend.put(CORS_ORIGINS, req.corsOrigins().trim());
        backend.put(STORAGE_BASE_DIR, req.storageBaseDir().trim());
        var app = new LinkedHashMap<String, String>();
        app.put(UI_PORT, String.valueOf(req.uiPort()));
        app.put(UI_HOST, req.uiHost().trim());
        app.put(NODE_ENV, req.nodeEnvironment().trim());
        // A line break would start a new variable in the env file.
        if (Stream.concat(backend.values().stream(), app.values().stream()).anyMatch(v -> v.matches("(?s).*[\\r\\n].*"))) {
            throw new IllegalArgumentException("Werte dürfen keine Zeilenumbrüche enthalten.");
        }

        // Only the listed keys change; every other line, secrets included, stays as it is.
        writeEnv(props.getBackendEnvFile(), backend);
        writeEnv(props.getAppEnvFile(), app);
        // writeSite runs after both env files are written because describe reads the new values
        // back from them.
        writeSite(describe(settings), settings);
        // Scheduled before the final describe, so the returned description reports the pending
        // restart.
        scheduleRestart();
        return describe(settings);
    }

    /**
     * Blank values leave their secret as it is. The database password is changed on the role the
     * service logs in with too, and the admin password on the seeded admin user.
     */
    @Transactional
    public ServerConfigurationResponse rotateSecrets(RotateServerSecretsRequest req, AppSettings settings) {
        requireEnabled();
        // Only a non-blank secret is checked. JwtService builds its HS256 key from these UTF-8
        // bytes, and that key needs at least 256 bits. So 31 ASCII characters are refused, while
        // 16 two-byte characters, 32 bytes, pass.
        if (!isBlank(req.jwtSecret()) && req.jwtSecret().getBytes(StandardCharsets.UTF_8).length < 32) {
            throw new IllegalArgumentException("Das JWT-Secret muss mindestens 32 Bytes lang sein.");
        }
        var changes = new LinkedHashMap<String, String>();
        if (!isBlank(req.dbPassword())) {
            // The password goes in as a parameter; the DO block quotes it with %L.
            jdbc.queryForObject("select set_config('tresen.new_password', ?, true)", String.class, req.dbPassword());
            jdbc.execute("DO $$ BEGIN EXECUTE format('ALTER ROLE %I PASSWORD %L', current_user, "
                    + "current_setting('tresen.new_password')); END $$");
            // The database role changes now, and the env file entry is written later with the
            // other changes, so the restarted service logs in with the new password.
            changes.put(DB_PASSWORD, req.dbPassword());
        }
        if (!isBlank(req.jwtSecret())) {
            changes.put(JWT_SECRET, req.jwtSecret());
        }
        if (!isBlank(req.adminPassword())) {
            // The configured seed name is lowercased and trimmed before the lookup. A missing user
            // throws before any env file is written.
            var adminUsername = adminProperties.getSeedUsername().toLowerCase(Locale.ROOT).trim();
            var admin = userRepository.findByUsername(adminUsername)
                    .orElseThrow(() -> new NoSuchElementException("Der Admin-Benutzer wurde nicht gefunden."));
            // The stored hash changes now; the plain password also goes to the env file below.
            admin.setPasswordHash(passwordEncoder.encode(req.adminPassword()));
            userRepository.save(admin);
            changes.put(ADMIN_PASSWORD, req.adminPassword());
        }
        // If every field is blank, nothing is written and no restart is scheduled. Otherwise the
        // env file receives the secrets unquoted, in plain text.
        if (!changes.isEmpty()) {
            writeEnv(props.getBackendEnvFile(), changes);
            scheduleRestart();
        }
        return describe(settings);
    }

    /** Called after the app settings are saved: the site follows the public URL and API path. */
    public void synchronize(AppSettings settings) {
        // Unlike update, disabled management or webserver none is a silent no-op here rather than
        // a 409.
        if (!props.isEnabled()) return;
        // describe supplies the webserver, TLS mode, ports and hosts from the env files, so the
        // site follows the last saved update.
        var config = describe(settings);
        if ("none".equals(config.webserver())) return;
        writeSite(config, settings);
        scheduleRestart();
    }

    private void requireEnabled() {
        if (!props.isEnabled()) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Die Serververwaltung ist deaktiviert.");
        }
    }

    private void writeSite(ServerConfigurationResponse config, AppSettings settings) {
        var backend = config.backendAddress() + ":" + config.backendPort();
        var ui = config.uiHost() + ":" + config.uiPort();
        // An API path of null or / gives no separate API route, so everything except /ws goes to
        // the UI.
        var apiPath = settings.getApiPath() == null || "/".equals(settings.getApiPath()) ? null : settings.getApiPath();
        // Without a public URL the site listens on plain port 80 for any host.
        var site = config.siteAddress() == null ? ":80" : config.siteAddress();
        if ("caddy".equals(config.webserver())) {
            var text = new StringBuilder("# Written by the Tresen backend.\n")
                    .append("off".equals(config.tlsMode()) && config.siteAddress() != null ? "http://" : "")
                    .append(site).append(" {\n");
            // internal makes Caddy sign the site's certificate with its own local CA.
            if ("internal".equals(config.tlsMode())) text.append("\ttls internal\n");
            // WebSocket traffic under /ws goes straight to the backend; Caddy's reverse_proxy
            // passes the upgrade through without extra headers.
            text.append("\thandle /ws* {\n\t\treverse_proxy ").append(backend).append("\n\t}\n");
            if (apiPath != null) {
                // handle_path strips the prefix. With apiPath /api, a request for /api/orders
                // reaches the backend as /orders.
                text.append("\thandle_path ").append(apiPath).append("/* {\n\t\treverse_proxy ").append(backend).append("\n\t}\n");
            }
            // The bare handle takes whatever the more specific blocks above did not match and
            // sends it to the UI.
            text.append("\thandle {\n\t\treverse_proxy ").append(ui).append("\n\t}\n}\n");
            write(props.getCaddyConfigFile(), text.toString());
            // Imports every file in the site file's directory. The main file is rewritten only
            // when this exact line is missing, so repeated calls do not add it twice.
            var importLine = "import " + Path.of(props.getCaddyConfigFile()).toAbsolutePath().getParent() + "/*";
            var main = readLines(props.getCaddyMainConfigFile());
            if (!main.contains(importLine)) {
                main.add(importLine);
                write(props.getCaddyMainConfigFile(), String.join("\n", main) + "\n");
            }
        } else if ("nginx".equals(config.webserver())) {
            // nginx's server_name takes no port, so a trailing :port is cut, turning h:8443 into
            // h. With no address, _ serves as the catch-all name.
            var host = config.siteAddress() == null ? "_" : config.siteAddress().replaceFirst(":\\d+$", "");
            // Always listens on 80 and ignores the TLS mode. The /ws block sets the Upgrade and
            // Connection headers that nginx does not forward by itself, which WebSockets need.
            var text = new StringBuilder("# Written by the Tresen backend.\nserver {\n    listen 80;\n")
                    .append("    server_name ").append(host).append(";\n")
                    .append("    location /ws {\n        proxy_pass http://").append(backend).append(";\n")
                    .append("        proxy_http_version 1.1;\n        proxy_set_header Upgrade $http_upgrade;\n")
                    .append("        proxy_set_header Connection \"upgrade\";\n        proxy_set_header Host $host;\n    }\n");
            if (apiPath != null) {
                // The trailing / on both location and proxy_pass replaces the prefix, so
                // /api/orders reaches the backend as /orders, as with Caddy's handle_path.
                text.append("    location ").append(apiPath).append("/ {\n        proxy_pass http://").append(backend)
                        .append("/;\n        proxy_set_header Host $host;\n    }\n");
            }
            text.append("    location / {\n        proxy_pass http://").append(ui)
                    .append(";\n        proxy_set_header Host $host;\n    }\n}\n");
            // For nginx only the site file is written; no main configuration is edited here.
            write(props.getNginxConfigFile(), text.toString());
        }
    }

    /** host[:port] of the public base URL, or null while none is set. */
    private String siteAddress(AppSettings settings) {
        // A public URL on host h with port 8443 gives h:8443. Without a port, getPort is -1 and
        // just h is returned. A malformed URL makes URI.create throw.
        var url = settings.getPublicBaseUrl();
        if (url == null || url.isBlank()) return null;
        var uri = URI.create(url);
        return uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    private void scheduleRestart() {
        // compareAndSet lets only the first of several quick changes schedule a restart. Later
        // calls, until restart's finally block runs, share that one run.
        if (restartScheduled.compareAndSet(false, true)) {
            // The restart runs two seconds later on the daemon thread, not on the calling thread.
            restartExecutor.schedule(this::restart, 2, TimeUnit.SECONDS);
        }
    }

    private void restart() {
        try {
            // Merging stderr into stdout lets the failure log show systemctl's error text from a
            // single stream.
            var process = new ProcessBuilder("systemctl", "restart", "tresen.target").redirectErrorStream(true).start();
            // Waits at most 30 seconds; on timeout the process is killed and only a warning is
            // logged.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.warn("Neustart von tresen.target: Zeitüberschreitung.");
            } else if (process.exitValue() != 0) {
                log.warn("Neustart von tresen.target fehlgeschlagen: {}",
                        new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        } catch (IOException e) {
            log.warn("Neustart von tresen.target nicht möglich: {}", e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, as set by shutdownNow, instead of swallowing it.
            Thread.currentThread().interrupt();
        } finally {
            // Cleared in every case, so a failed or timed-out restart does not block later ones.
            restartScheduled.set(false);
        }
    }

    /** KEY=VALUE lines; comments, blank lines and a missing file give nothing. */
    private Map<String, String> readEnv(String file) {
        var values = new LinkedHashMap<String, String>();
        for (var line : readLines(file)) {
            int eq = line.indexOf('=');
            // eq <= 0 skips lines that have no = and lines that start with one, such as =x.
            if (line.isBlank() || line.trim().startsWith("#") || eq <= 0) continue;
            var value = line.substring(eq + 1).trim();
            // Strips one pair of surrounding double quotes, so KEY="a b" gives a b; single quotes
            // and escapes stay as written. A repeated key keeps its last value.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            values.put(line.substring(0, eq).trim(), value);
        }
        return values;
    }

    /** Replaces the given keys where they stand, appends the new ones, keeps every other line. */
    private void writeEnv(String file, Map<String, String> changes) {
        // Works on a copy, so removing matched keys leaves the caller's map unchanged; what
        // remains afterwards are the keys the file lacks.
        var pending = new LinkedHashMap<>(changes);
        var lines = new ArrayList<String>();
        for (var line : readLines(file)) {
            int eq = line.indexOf('=');
            var key = eq > 0 ? line.substring(0, eq).trim() : null;
            // Only the first line with a key is rewritten, since remove takes the key out of
            // pending. A commented line such as #KEY=1 never matches. For a file A=1, B=2 and
            // changes B=3, C=4, the result is A=1, B=3, C=4.
            lines.add(key != null && pending.containsKey(key) ? key + "=" + pending.remove(key) : line);
        }
        pending.forEach((key, value) -> lines.add(key + "=" + value));
        // Rewrites the whole file with one trailing newline. A missing file is created along with
        // its parent directories.
        write(file, String.join("\n", lines) + "\n");
    }

    private List<EnvironmentVariable> variables(Map<String, String> values, Set<String> editable) {
        return values.entrySet().stream().map(e -> {
            // Any key that contains PASSWORD, SECRET or KEY, in any case, has its value hidden.
            // APP_JWT_SECRET, for example, is sent with a null value and secret true. editable is
            // checked against the key's original case.
            var key = e.getKey().toUpperCase(Locale.ROOT);
            var secret = key.contains("PASSWORD") || key.contains("SECRET") || key.contains("KEY");
            return new EnvironmentVariable(e.getKey(), secret ? null : e.getValue(), secret, editable.contains(e.getKey()));
        }).toList();
    }

    private List<String> readLines(String file) {
        try {
            var path = Path.of(file);
            // A missing file reads as an empty, mutable list, which writeEnv and writeSite can
            // append to.
            return Files.exists(path) ? new ArrayList<>(Files.readAllLines(path)) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(String file, String content) {
        try {
            var path = Path.of(file).toAbsolutePath();
            // Creates any missing parent directories, then overwrites an existing file rather than
            // appending to it.
            Files.createDirectories(path.getParent());
            Files.writeString(path, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
