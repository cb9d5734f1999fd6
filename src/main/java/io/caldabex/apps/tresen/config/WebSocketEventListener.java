/*
 * Reacts to Spring WebSocket session events. A connect is only logged. A disconnect passes the
 * session id to the presence service so presence tied to that session is dropped. The logged user
 * name falls back to "anon" when the event carries no principal.
 */
package io.caldabex.apps.tresen.config;

import io.caldabex.apps.tresen.services.PresenceService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

/** Cleans up presence on WebSocket disconnects. */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebSocketEventListener {

    private final PresenceService presenceService;

    @EventListener
    public void onConnect(SessionConnectedEvent event) {
        log.debug("WS connected: {}", event.getUser() != null ? event.getUser().getName() : "anon");
    }

    @EventListener
    public void onDisconnect(SessionDisconnectEvent event) {
        // The session id is used rather than the user name, so disconnects without a principal are
        // still handled.
        String sessionId = event.getSessionId();
        log.debug("WS disconnect: session={} user={}", sessionId,
                event.getUser() != null ? event.getUser().getName() : "anon");
        // Drop any presence associated with this WS session.
        presenceService.leave(sessionId);
    }
}
