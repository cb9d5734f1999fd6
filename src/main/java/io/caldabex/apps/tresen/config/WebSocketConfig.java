/*
 * Sets up STOMP messaging on the endpoint path defined by AppSettingsService. Spring's in-memory
 * simple broker serves /topic and /queue destinations, frames sent to /app go to application
 * message handlers, and /user marks per-user destinations. Allowed origins come from the same
 * property as the HTTP CORS rules.
 */
package io.caldabex.apps.tresen.config;

import io.caldabex.apps.tresen.realtime.AuthChannelInterceptor;
import io.caldabex.apps.tresen.realtime.JwtHandshakeInterceptor;
import io.caldabex.apps.tresen.services.AppSettingsService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over /ws: the handshake is authenticated by JwtHandshakeInterceptor, every inbound frame
 * passes AuthChannelInterceptor.
 */
@Configuration
@EnableWebSocketMessageBroker
@RequiredArgsConstructor
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    private final JwtHandshakeInterceptor jwtHandshakeInterceptor;
    private final AuthChannelInterceptor authChannelInterceptor;

    /**
     * Spring splits a comma-separated property value into this list.
     */
    @Value("${app.cors.allowed-origins}")
    private List<String> allowedOrigins;

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(AppSettingsService.WEBSOCKET_PATH)
                .addInterceptors(jwtHandshakeInterceptor)
                .setAllowedOriginPatterns(allowedOrigins.toArray(String[]::new));
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker keeps subscriptions in this application's memory.
        registry.enableSimpleBroker("/topic", "/queue");
        // A client SEND to /app/x is routed to a @MessageMapping("x") handler, while /topic and
        // /queue destinations go straight to the broker.
        registry.setApplicationDestinationPrefixes("/app");
        // Destinations under /user are resolved against the principal of the client's session.
        registry.setUserDestinationPrefix("/user");
        // Events reach each client in the order they were published, e.g. an update's last output
        // line before its FINISHED event.
        registry.setPreservePublishOrder(true);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        // Only the inbound channel is intercepted; frames the server sends out do not pass this
        // interceptor.
        registration.interceptors(authChannelInterceptor);
    }
}
