/*
 * Boots the whole application and drives it over real HTTP and WebSocket connections, giving test
 * subclasses the shared fixtures they need. Client keeps its own cookie map, sends it on every
 * request and updates it from each Set-Cookie header, so one login serves every later call made
 * through that object. Helpers build the common fixtures: a logged-in admin or staff member, role
 * lookup, desks, sessions, menu items and orders. Each fixture gets a randomly suffixed name, so
 * tests can repeat against the same database without name clashes. Stomp collects pushed frames in
 * queues that the test thread reads with a deadline.
 */
package io.caldabex.apps.tresen;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Runs the service on a random port against the test database, with its files in a temporary
 * folder, and talks to it as the UI does: JSON over HTTP with the login cookies, STOMP over /ws.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "app.jwt.secret=test-secret-test-secret-test-secret-0123",
        "app.admin.seed-password=admin-pass"})
public abstract class ApiTest {

    // Must equal app.admin.seed-password in the annotation, because admin() logs in with it.
    protected static final String ADMIN_PASSWORD = "admin-pass";
    // One mapper serialises request bodies and parses HTTP responses and STOMP payloads.
    protected static final JsonMapper JSON = JsonMapper.builder().build();
    // Shared by every Client. No cookie handler is configured on it, so cookies are tracked only
    // by each Client's own map.
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    protected static final Path ROOT;

    static {
        try {
            // Created in a static initializer so that ROOT already exists when the
            // @DynamicPropertySource method below runs during context startup.
            ROOT = Files.createTempDirectory("tresen-test");
        } catch (IOException e) {
            // Static initializers cannot throw checked exceptions, so the IOException is wrapped.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry) {
        // TRESEN_ROOT and the storage directory both point into ROOT. FilesAndSettingsTest relies
        // on this to place and read env and Caddy files under ROOT/etc.
        registry.add("TRESEN_ROOT", ROOT::toString);
        registry.add("app.storage.base-dir", () -> ROOT.resolve("storage").toString());
        // A 2000-byte limit lets the upload test exceed it by padding a small PNG to 3000 bytes.
        registry.add("app.storage.max-file-size", () -> "2000");
    }

    @LocalServerPort
    protected int port;

    // json is null whenever the response is not JSON or has no body; raw keeps the headers and the
    // exact bytes.
    protected record Res(int status, JsonNode json, HttpResponse<byte[]> raw) {
        String header(String name) {
            // Returns the first value of the header, or null when it is absent.
            return raw.headers().firstValue(name).orElse(null);
        }
    }

    /** A client with its own cookie jar. */
    protected class Client {
        /**
         * Maps cookie name to value. Tests copy this map to replay cookies that have since been
         * replaced.
         */
        final Map<String, String> cookies = new HashMap<>();

        Res get(String path) {
            return send("GET", path, null, Map.of());
        }

        Res post(String path, Object body) {
            return send("POST", path, body, Map.of());
        }

        Res put(String path, Object body) {
            return send("PUT", path, body, Map.of());
        }

        Res patch(String path, Object body) {
            return send("PATCH", path, body, Map.of());
        }

        Res delete(String path) {
            return send("DELETE", path, null, Map.of());
        }

        Res send(String method, String path, Object body, Map<String, String> headers) {
            // A null body sends no body and no Content-Type header; any other object is sent as
            // JSON.
            var builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body)));
            if (body != null) builder.header("Content-Type", "application/json");
            // Extra headers such as Idempotency-Key are added after Content-Type.
            headers.forEach(builder::header);
            return exchange(builder);
        }

        Res upload(String path, String filename, String contentType, byte[] content) {
            // The multipart body is assembled by hand with a random boundary so that it is
            // unlikely to occur in the file bytes. The form field is always named "file".
            var boundary = "b" + UUID.randomUUID();
            var head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                    + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes();
            var tail = ("\r\n--" + boundary + "--\r\n").getBytes();
            // Head, content and tail are copied to offsets 0, head.length and head.length +
            // content.length. For example, a 60-byte head, 100-byte content and 40-byte tail fill
            // 200 bytes.
            var bytes = new byte[head.length + content.length + tail.length];
            System.arraycopy(head, 0, bytes, 0, head.length);
            System.arraycopy(content, 0, bytes, head.length, content.length);
            System.arraycopy(tail, 0, bytes, head.length + content.length, tail.length);
            return exchange(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)));
        }

        private Res exchange(HttpRequest.Builder builder) {
            // All known cookies are joined as "a=1; b=2" in a single Cookie header.
            if (!cookies.isEmpty()) {
                builder.header("Cookie", cookies.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
            }
            try {
                var response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                for (var cookie : response.headers().allValues("Set-Cookie")) {
                    // Only the name=value part before the first ';' is kept, and attributes are
                    // ignored. An empty value, as in "accessToken=; Max-Age=0", removes the cookie
                    // from the map.
                    var pair = cookie.split(";", 2)[0].split("=", 2);
                    if (pair[1].isEmpty()) cookies.remove(pair[0]);
                    else cookies.put(pair[0], pair[1]);
                }
                var type = response.headers().firstValue("Content-Type").orElse("");
                // The body is parsed only when the Content-Type mentions json and the body is
                // non-empty. A 204 or an image response therefore yields a null json.
                var json = type.contains("json") && response.body().length > 0 ? JSON.readTree(response.body()) : null;
                return new Res(response.statusCode(), json, response);
            } catch (IOException | InterruptedException e) {
                // Wrapped so that helpers and tests need no throws clauses.
                throw new IllegalStateException(e);
            }
        }
    }

    protected Client login(String username, String password) {
        var client = new Client();
        var res = client.post("/auth/login", Map.of("username", username, "password", password));
        // The assertion fails fast with the username in the message; exchange has already stored
        // the login cookies on client.
        assertThat(res.status()).as("login of " + username).isEqualTo(200);
        return client;
    }

    protected Client admin() {
        return login("admin", ADMIN_PASSWORD);
    }

    /** The "id" of each element of a JSON array. */
    protected static List<String> ids(JsonNode array) {
        // Fails if any element lacks an "id" field.
        return array.valueStream().map(node -> node.get("id").asString()).toList();
    }

    protected static String unique(String prefix) {
        // Appends the first 8 characters of a random UUID, so unique("user") gives "user" followed
        // by 8 hex digits or hyphens.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected String roleId(Client admin, String name) {
        // Searches GET /roles linearly by exact name; if no role matches, an IllegalStateException
        // is thrown.
        for (var role : admin.get("/roles").json()) {
            if (role.get("name").asString().equals(name)) return role.get("id").asString();
        }
        throw new IllegalStateException("no role " + name);
    }

    /** A new staff account with the one role, logged in. */
    protected Client staff(String role) {
        var admin = admin();
        // The password is derived from the name, so the login below can rebuild it without storing
        // it.
        var name = unique(role.toLowerCase());
        var res = admin.post("/users", Map.of("username", name, "password", "pass-" + name,
                "roleIds", List.of(roleId(admin, role))));
        assertThat(res.status()).isEqualTo(200);
        return login(name, "pass-" + name);
    }

    protected String createDesk(Client admin) {
        var res = admin.post("/desks", Map.of("name", unique("Tisch "), "maxSeats", 4));
        assertThat(res.status()).isEqualTo(200);
        return res.json().get("id").asString();
    }

    /** Opens a new desk and answers its session id. */
    protected String openSession(Client waiter) {
        // Each call creates a fresh desk through a separate admin login, which the waiter then
        // reserves; the returned id is that of the new session.
        var res = waiter.post("/desks/" + createDesk(admin()) + "/reserve", Map.of());
        assertThat(res.status()).isEqualTo(200);
        return res.json().get("id").asString();
    }

    /** A new menu category with items priced as given, answering the item ids. */
    protected List<String> menuItems(double... prices) {
        var admin = admin();
        var category = admin.post("/menu/categories", Map.of("name", unique("Kat"))).json().get("id").asString();
        // One new category is created per call, and the ids come back in the same order as the
        // prices.
        return java.util.Arrays.stream(prices).mapToObj(price -> admin.post("/menu/categories/" + category + "/items",
                Map.of("name", unique("Speise "), "price", price)).json().get("id").asString()).toList();
    }

    protected Res order(Client waiter, String sessionId, Object... itemIdAndQuantity) {
        var items = new java.util.ArrayList<Map<String, Object>>();
        // Arguments alternate between item id and quantity, so (a, 2, b, 1) builds two lines. An
        // odd count fails with an index out of bounds on the last pair.
        for (int i = 0; i < itemIdAndQuantity.length; i += 2) {
            items.add(Map.of("menuItemId", itemIdAndQuantity[i], "quantity", itemIdAndQuantity[i + 1]));
        }
        return waiter.post("/orders", Map.of("deskSessionId", sessionId, "items", items));
    }

    /**
     * A STOMP connection; every frame received on any subscription lands in frames, an ERROR frame
     * or a lost connection in errors.
     */
    protected class Stomp {
        final StompSession session;
        /**
         * Filled on STOMP client threads and drained by the test thread, so the queues are
         * thread-safe blocking queues.
         */
        final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
        final BlockingQueue<String> errors = new LinkedBlockingQueue<>();

        Stomp(String query, Map<String, String> cookies) throws Exception {
            var client = new WebSocketStompClient(new StandardWebSocketClient());
            // Accepting every MIME type makes each payload arrive as a String whatever its
            // content-type header says; subscribe parses it as JSON.
            client.setMessageConverter(new StringMessageConverter() {
                @Override
                protected boolean supportsMimeType(MessageHeaders headers) {
                    return true;
                }
            });
            var headers = new WebSocketHttpHeaders();
            // The cookies are copied into the handshake header once, here, so cookies changed on
            // the Client later do not reach this connection.
            if (!cookies.isEmpty()) {
                headers.add("Cookie", cookies.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("; ")));
            }
            // Blocks up to 5 seconds for the connection; a timeout throws from the constructor.
            session = client.connectAsync("ws://localhost:" + port + "/ws" + query, headers,
                    new StompSessionHandlerAdapter() {
                        @Override
                        public void handleFrame(StompHeaders headers, Object payload) {
                            // At the session level this receives ERROR frames, not subscription
                            // messages, and records their message header.
                            errors.add(headers.getFirst("message"));
                        }

                        @Override
                        public void handleException(StompSession s, StompCommand command, StompHeaders headers,
                                                    byte[] payload, Throwable exception) {
                            // LinkedBlockingQueue rejects null elements, so a null exception
                            // message is stored as the string "null".
                            errors.add(String.valueOf(exception.getMessage()));
                        }

                        /** The server closes the session after an ERROR frame, at times before it is read. */
                        @Override
                        public void handleTransportError(StompSession s, Throwable exception) {
                            errors.add(String.valueOf(exception.getMessage()));
                        }
                    }).get(5, TimeUnit.SECONDS);
        }

        Stomp subscribe(String destination) throws InterruptedException {
            // The payload type is String, so the converter above delivers the raw text.
            session.subscribe(destination, new StompFrameHandler() {
                @Override
                public java.lang.reflect.Type getPayloadType(StompHeaders headers) {
                    return String.class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    // Frames from every subscription go into the same queue, and next tells them
                    // apart by their type field.
                    frames.add(JSON.readTree((String) payload));
                }
            });
            // The pause gives the server time to register the subscription, so that events
            // triggered right afterwards are not missed.
            Thread.sleep(300);
            return this;
        }

        /** The next frame of the given event type, skipping others. */
        JsonNode next(String type) throws InterruptedException {
            // A single 5-second deadline covers the whole search, and frames of other types are
            // consumed and discarded.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                // Waits only for the time left; a null result on timeout returns to the loop,
                // which then ends at the deadline.
                var frame = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (frame != null && type.equals(frame.get("type").asString())) return frame;
            }
            throw new AssertionError("no " + type + " within 5 s");
        }
    }

    protected Stomp stomp(Client client) throws Exception {
        // An empty query string connects to plain /ws, authenticated by the client's cookies.
        return new Stomp("", client.cookies);
    }
}
