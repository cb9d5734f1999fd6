/*
 * Tracks STOMP subscriptions to the metrics topic per session and publishes metrics snapshots:
 * once right away on each new subscription, then every two seconds while any session is tracked.
 * Subscribe, unsubscribe and disconnect events update the concurrent sessionSubs map, and the
 * scheduled tick reads it. Failed publishes are logged and not rethrown.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.AppEvent;
import io.caldabex.apps.tresen.dtos.SystemMetrics;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;
import org.springframework.web.socket.messaging.SessionSubscribeEvent;
import org.springframework.web.socket.messaging.SessionUnsubscribeEvent;

/**
 * Periodically publishes a {@link SystemMetrics} snapshot while at least one
 * session is subscribed to {@code /topic/system/metrics}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class SystemMetricsBroadcaster {

    public static final String TOPIC = "/topic/system/metrics";

    private final SimpMessagingTemplate messaging;
    private final SystemService systemService;
    /**
     * Maps session id to its subscription ids on TOPIC; listener and scheduler threads both use
     * it. Sessions are removed once their set is empty, so an empty map means no subscribers.
     */
    private final ConcurrentHashMap<String, Set<String>> sessionSubs = new ConcurrentHashMap<>();

    @EventListener
    public void onSubscribe(SessionSubscribeEvent ev) {
        var acc = StompHeaderAccessor.wrap(ev.getMessage());
        // Subscriptions to any other destination are ignored.
        if (!TOPIC.equals(acc.getDestination())) return;
        var sessionId = acc.getSessionId();
        var subId = acc.getSubscriptionId();
        if (sessionId == null || subId == null) return;
        sessionSubs.computeIfAbsent(sessionId, k -> ConcurrentHashMap.newKeySet()).add(subId);
        log.debug("system.metrics subscribe session={} sub={} active={}", sessionId, subId, totalSubscribers());
        // Publishes right away so a new subscriber need not wait up to two seconds; the message
        // goes to every subscriber of the topic.
        publishOnce();
    }

    @EventListener
    public void onUnsubscribe(SessionUnsubscribeEvent ev) {
        // The destination is not checked here; ids that were never tracked just fall through the
        // null check or the no-op remove.
        var acc = StompHeaderAccessor.wrap(ev.getMessage());
        var sessionId = acc.getSessionId();
        var subId = acc.getSubscriptionId();
        if (sessionId == null || subId == null) return;
        var subs = sessionSubs.get(sessionId);
        if (subs == null) return;
        subs.remove(subId);
        // Dropping the empty set lets tick stop publishing once the last subscription is gone.
        if (subs.isEmpty()) sessionSubs.remove(sessionId);
        log.debug("system.metrics unsubscribe session={} sub={} active={}", sessionId, subId, totalSubscribers());
    }

    @EventListener
    public void onDisconnect(SessionDisconnectEvent ev) {
        // Removes all of the session's subscriptions at once, whatever their number.
        var removed = sessionSubs.remove(ev.getSessionId());
        if (removed != null) {
            log.debug("system.metrics disconnect session={} active={}", ev.getSessionId(), totalSubscribers());
        }
    }

    /**
     * Runs every 2000 ms but returns at once when nobody is subscribed.
     */
    @Scheduled(fixedRate = 2000)
    public void tick() {
        if (sessionSubs.isEmpty()) return;
        publishOnce();
    }

    private void publishOnce() {
        try {
            var metrics = systemService.collectMetrics();
            messaging.convertAndSend(TOPIC, AppEvent.of("system.metrics", metrics));
        } catch (Exception e) {
            log.warn("system.metrics publish failed: {}", e.getMessage());
        }
    }

    private int totalSubscribers() {
        // Sum of subscriptions over all sessions, used only in debug logs.
        return sessionSubs.values().stream().mapToInt(Set::size).sum();
    }
}
