package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.AppEvent;
import io.caldabex.apps.tresen.dtos.PresencePayload;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Verfolgt, welche Kellner (= verbundene WebSockets) an welchem Tisch arbeiten,
 * und verteilt die Anwesenheit pro Tisch.
 *
 * Wird ein Kellner über mehrere Geräte / Tabs verbunden, zählt die Verbindung für den Nutzer
 * genau einmal (das Ergebnis ist ein Benutzer-Set, keine Session-Liste).
 */
@Service
@RequiredArgsConstructor
public class PresenceService {

    private final SimpMessagingTemplate messaging;

    // sessionId -> Tisch-ID
    private final Map<String, String> sessionTable = new ConcurrentHashMap<>();
    // sessionId -> benutzername
    private final Map<String, String> sessionUser = new ConcurrentHashMap<>();

    // Ansicht pro Tisch: Tisch-ID -> anwesende Kellner.
    private final Map<String, Set<String>> tableUsers = new ConcurrentHashMap<>();

    /**
     * Leaving first keeps each connection at no more than one table. The old table is broadcast
     * before the new one.
     */
    public void enter(String sessionId, String tableId, String username) {
        leave(sessionId); // Verlasse den vorherigen Tisch dieser Verbindung
        sessionTable.put(sessionId, tableId);
        sessionUser.put(sessionId, username);
        tableUsers.computeIfAbsent(tableId, k -> ConcurrentHashMap.newKeySet()).add(username);
        broadcast(tableId);
    }

    /**
     * Unknown sessions return quietly without a broadcast, so calling it twice is harmless.
     */
    public void leave(String sessionId) {
        String tableId = sessionTable.remove(sessionId);
        String username = sessionUser.remove(sessionId);
        if (tableId == null || username == null)
            return;

        Set<String> users = tableUsers.get(tableId);
        // Another connection of the same user at this table keeps the user present.
        boolean stillThere = sessionUser.entrySet().stream()
                .anyMatch(e -> e.getValue().equals(username) && tableId.equals(sessionTable.get(e.getKey())));
        if (users != null && !stillThere) {
            users.remove(username);
            // Empty sets are dropped, so tableUsers holds only occupied tables.
            if (users.isEmpty()) {
                tableUsers.remove(tableId);
            }
        }
        broadcast(tableId);
    }

    public Set<String> usersAt(String tableId) {
        // Returns the live set for the table, or an immutable empty set.
        return tableUsers.getOrDefault(tableId, Set.of());
    }

    private void broadcast(String tableId) {
        messaging.convertAndSend(
                "/topic/tables/" + tableId + "/presence",
                AppEvent.of("presence.updated", new PresencePayload(tableId, usersAt(tableId))));
    }
}
