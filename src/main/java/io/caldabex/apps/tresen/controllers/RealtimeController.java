/*
 * Handles STOMP messages that report a user entering or leaving a table. Enter records the
 * session, table and user name with PresenceService, leave removes by session id alone, and ping
 * only logs. The session id from the message headers is the value that ties an enter to its later
 * leave.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.services.PresenceService;

import java.security.Principal;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.stereotype.Controller;

/**
 * STOMP-Endpunkt für Presence. Nullprinzipale werden hier stillschweigend
 * ignoriert.
 */
@Controller
@Slf4j
@RequiredArgsConstructor
public class RealtimeController {

    private final PresenceService presenceService;

    /**
     * Client meldet sich für einen Tisch an.
     */
    @MessageMapping("/tables/{tableId}/enter")
    public void enter(@DestinationVariable String tableId,
                      SimpMessageHeaderAccessor headers,
                      Principal principal) {
        if (principal == null) return;
        String sessionId = headers.getSessionId();
        log.debug("Presence enter: session={} table={} user={}",
                sessionId, tableId, principal.getName());
        // Arguments go in the order session, table, user; a later leave for the same session
        // passes only the session id.
        presenceService.enter(sessionId, tableId, principal.getName());
    }

    @MessageMapping("/tables/{tableId}/leave")
    public void leave(@DestinationVariable String tableId,
                      SimpMessageHeaderAccessor headers,
                      Principal principal) {
        if (principal == null) return;
        String sessionId = headers.getSessionId();
        log.debug("Presence leave: session={} table={} user={}",
                sessionId, tableId, principal.getName());
        // The tableId path segment is only logged here; presence is removed by session id alone,
        // whatever table the leave destination names.
        presenceService.leave(sessionId);
    }

    /**
     * Ping vom Client; wird nur protokolliert.
     */
    @MessageMapping("/tables/{tableId}/ping")
    public void ping(@DestinationVariable String tableId, Principal principal) {
        if (principal == null) return;
        // Trace level keeps frequent pings out of normal logs.
        log.trace("Ping from {} on table {}", principal.getName(), tableId);
    }
}
