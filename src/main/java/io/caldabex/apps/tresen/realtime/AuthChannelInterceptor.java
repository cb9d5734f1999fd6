/*
 * Turns the identity that JwtHandshakeInterceptor left in the session attributes into the STOMP
 * session user when a CONNECT frame arrives. On each SUBSCRIBE frame it maps the destination to a
 * required authority and rejects the frame if the user does not hold it. CONNECT has to run first,
 * because SUBSCRIBE checks read the user it sets. Every other command passes through unchanged.
 */
package io.caldabex.apps.tresen.realtime;

import io.caldabex.apps.tresen.models.StompPrincipal;
import io.caldabex.apps.tresen.services.SystemService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AuthChannelInterceptor implements ChannelInterceptor {

    /**
     * Map identity from handshake session attributes into a STOMP user, and
     * enforce read authority before allowing any SUBSCRIBE frames through.
     */
    @Override
    public Message<?> preSend(@NonNull Message<?> message, @NonNull MessageChannel channel) {
        StompHeaderAccessor ha = MessageHeaderAccessor.getAccessor(message, StompHeaderAccessor.class);
        // Messages without a STOMP header accessor are not STOMP frames to check, so they pass
        // untouched.
        if (ha == null) return message;

        // Bind Principal at CONNECT from handshake session attributes
        if (StompCommand.CONNECT.equals(ha.getCommand())) {
            Map<String, Object> attrs = ha.getSessionAttributes();
            if (attrs == null) return message;

            // These keys are the ones JwtHandshakeInterceptor fills in beforeHandshake; the
            // authority list was built there as SimpleGrantedAuthority items, which is what keeps
            // the unchecked cast below valid.
            String username = (String) attrs.get(JwtHandshakeInterceptor.ATTR_PRINCIPAL);
            String userId = (String) attrs.get(JwtHandshakeInterceptor.ATTR_USER_ID);
            @SuppressWarnings("unchecked")
            List<SimpleGrantedAuthority> authorities =
                    (List<SimpleGrantedAuthority>) attrs.get(JwtHandshakeInterceptor.ATTR_AUTHORITIES);

            // With no username, no user is set, so later SUBSCRIBE frames see an empty authority
            // list and reach only destinations that need no authority.
            if (username == null) return message;

            StompPrincipal principal = new StompPrincipal(username, userId);
            var auth = new UsernamePasswordAuthenticationToken(principal, null, authorities);
            // The user set on CONNECT is what getUser returns for later frames of the same
            // session, which currentAuthorities relies on.
            ha.setUser(auth);
        }

        // Gate SUBSCRIBE destinations by read authority — let everything else through
        if (StompCommand.SUBSCRIBE.equals(ha.getCommand())) {
            String dest = ha.getDestination();
            if (dest == null) return message;

            var auths = currentAuthorities(ha);
            String required = requiredAuthority(dest);
            // Example: a user holding only ORDER_READ subscribes to /topic/billing/daily;
            // requiredAuthority returns BILLING_READ, neither it nor ROLE_ADMIN is held, so the
            // frame is refused.
            if (required != null && !hasAuthority(auths, required)) {
                log.debug("SUBSCRIBE denied for {} on {} (needs {})",
                        principalName(ha), dest, required);
                throw new SecurityException("Not authorized to subscribe to " + dest);
            }
        }

        return message;
    }

    /**
     * Returns the authority that grants read (SUBSCRIBE) access to the given
     * topic destination, or {@code null} if the destination needs no check.
     * ADMIN is always allowed through via {@link #hasAuthority}.
     */
    private String requiredAuthority(String dest) {
        // Checked before the prefix rules, so this topic stays open whatever prefix its path
        // begins with.
        if (SystemService.UPDATE_NOTICE_TOPIC.equals(dest)) return null; // public

        // Plain prefix tests, first match wins; any destination that matches none of them returns
        // null and is open to every subscriber.
        if (dest.startsWith("/topic/orders"))  return "ORDER_READ";
        if (dest.startsWith("/topic/billing")) return "BILLING_READ";
        if (dest.startsWith("/topic/kitchen")) return "KITCHEN_VIEW";
        if (dest.startsWith("/topic/desks"))   return "ORDER_READ";
        if (dest.startsWith("/topic/tables/")) return "ORDER_WRITE";
        if (dest.startsWith("/topic/system/")) return "ROLE_ADMIN";
        return null;
    }

    /** ROLE_ADMIN satisfies any {@code required} authority. */
    private boolean hasAuthority(Collection<? extends GrantedAuthority> auths, String required) {
        // A null authority collection denies every guarded destination.
        if (auths == null) return false;
        return auths.stream().anyMatch(a ->
                a.getAuthority().equals(required) || a.getAuthority().equals("ROLE_ADMIN"));
    }

    private Collection<? extends GrantedAuthority> currentAuthorities(StompHeaderAccessor ha) {
        // Only this token type yields authorities; no user, or a user of another type, gives an
        // empty list and so fails every guarded destination.
        if (ha.getUser() instanceof UsernamePasswordAuthenticationToken t) {
            return t.getAuthorities();
        }
        return List.of();
    }

    private String principalName(StompHeaderAccessor ha) {
        // Used only in the denial log line.
        return ha.getUser() != null ? ha.getUser().getName() : "anon";
    }
}
