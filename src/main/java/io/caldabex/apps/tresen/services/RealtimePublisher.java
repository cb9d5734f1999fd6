/*
 * Sends real-time events over a SimpMessagingTemplate. Each method wraps its payload in an
 * AppEvent with the given type and sends it to a fixed topic per area (orders, kitchen, billing,
 * desks), a per-table topic, a user's notification queue, or any destination given.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.AppEvent;

import lombok.RequiredArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RealtimePublisher {

    private final SimpMessagingTemplate messaging;

    public <T> void publishOrder(String type, T payload) {
        messaging.convertAndSend("/topic/orders", AppEvent.of(type, payload));
    }

    public <T> void publishKitchen(String type, T payload) {
        messaging.convertAndSend("/topic/kitchen", AppEvent.of(type, payload));
    }

    public <T> void publishBilling(String type, T payload) {
        messaging.convertAndSend("/topic/billing", AppEvent.of(type, payload));
    }

    public <T> void publishDesk(String type, T payload) {
        messaging.convertAndSend("/topic/desks", AppEvent.of(type, payload));
    }

    public <T> void publishTable(String tableId, String type, T payload) {
        messaging.convertAndSend("/topic/tables/" + tableId, AppEvent.of(type, payload));
    }

    /**
     * convertAndSendToUser routes to that user's own sessions instead of a shared topic.
     */
    public <T> void sendToUser(String username, String type, T payload) {
        messaging.convertAndSendToUser(username, "/queue/notifications", AppEvent.of(type, payload));
    }

    public <T> void publish(String destination, String type, T payload) {
        messaging.convertAndSend(destination, AppEvent.of(type, payload));
    }
}
