/*
 * Authenticates a WebSocket handshake from an access JWT, read from the access cookie or, failing
 * that, a token query parameter. The token must parse, carry type "access" and have both a
 * username and a subject, and the user loaded by that username must be enabled and not locked. On
 * success, the username, the user id and a copy of the user's authorities go into the handshake
 * attributes, which AuthChannelInterceptor reads at STOMP CONNECT. Any other outcome returns false
 * and the handshake is refused.
 */
package io.caldabex.apps.tresen.realtime;

import io.jsonwebtoken.Claims;
import io.caldabex.apps.tresen.services.CookieService;
import io.caldabex.apps.tresen.services.CustomUserDetailsService;
import io.caldabex.apps.tresen.services.JwtService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Slf4j
@Component
@RequiredArgsConstructor
public class JwtHandshakeInterceptor implements HandshakeInterceptor {

    /**
     * These keys are shared with AuthChannelInterceptor, which reads them back at CONNECT;
     * renaming one here breaks that lookup.
     */
    public static final String ATTR_PRINCIPAL = "principal";
    public static final String ATTR_AUTHORITIES = "authorities";
    public static final String ATTR_USER_ID = "userId";
    private final JwtService jwtService;
    private final CookieService cookieService;
    private final CustomUserDetailsService userDetailsService;

    @Override
    public boolean beforeHandshake(
            @NonNull ServerHttpRequest request,
            @NonNull ServerHttpResponse response,
            @NonNull WebSocketHandler wsHandler,
            @NonNull Map<String, Object> attributes) {

        // Reading the cookie and the query parameter needs the servlet request, so any other
        // request type is refused.
        if (!(request instanceof ServletServerHttpRequest servletRequest)) return false;

        String token = cookieService.readCookie(servletRequest.getServletRequest(), CookieService.ACCESS_COOKIE);
        // Fallback: token passed as query parameter
        if (token == null) {
            // Used only when no access cookie is present; the cookie wins if both are sent.
            token = servletRequest.getServletRequest().getParameter("token");
        }
        if (token == null) {
            log.debug("WS handshake denied: no token");
            return false;
        }

        try {
            Claims claims = jwtService.parse(token);
            // A missing type claim, or any type other than "access", is refused.
            if (!"access".equals(claims.get("type", String.class))) {
                log.debug("WS handshake denied: wrong token type");
                return false;
            }

            String username = claims.get("username", String.class);
            // The subject carries the user id; the username claim is what the user lookup uses.
            String userId = claims.getSubject();
            if (username == null || userId == null) return false;

            // Load live user for current authorities
            UserDetails userDetails = userDetailsService.loadUserByUsername(username);
            // Authorities and account state come from the loaded user, not from the token's
            // claims.
            if (!userDetails.isEnabled() || !userDetails.isAccountNonLocked()) return false;

            // Snapshot authorities into STOMP session attributes
            List<SimpleGrantedAuthority> authorities = userDetails.getAuthorities().stream()
                    .map(a -> new SimpleGrantedAuthority(a.getAuthority()))
                    .toList();

            // The stored username is the one from the loaded user, not the claim.
            attributes.put(ATTR_PRINCIPAL, userDetails.getUsername());
            attributes.put(ATTR_AUTHORITIES, authorities);
            attributes.put(ATTR_USER_ID, userId);
            return true;
        } catch (Exception ex) {
            // Any exception from parsing, claim reading or the user lookup lands here and refuses
            // the handshake.
            log.debug("WS handshake denied: {}", ex.getMessage());
            return false;
        }
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler wsHandler, Exception exception) { /* no-op */ }
}
