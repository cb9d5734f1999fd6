/*
 * Runs once per request and, when it finds and accepts a token, puts the loaded user into the
 * security context. It reads the cookie first and looks at the Authorization header only when
 * there is no cookie. JwtService parses the token, the "type" claim must be "access", and the
 * "username" claim selects the user. A failure is only logged at debug level, so the chain always
 * continues and the authorization rules then decide whether the anonymous request may pass.
 */
package io.caldabex.apps.tresen.config;

import io.caldabex.apps.tresen.services.CookieService;
import io.caldabex.apps.tresen.services.CustomUserDetailsService;
import io.caldabex.apps.tresen.services.JwtService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.NonNull;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request from the accessToken cookie or a Bearer header. Only access tokens of
 * enabled, unlocked users count; anything else leaves the request anonymous.
 */
@Slf4j
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final JwtService jwtService;
    private final CookieService cookieService;
    private final CustomUserDetailsService userDetailsService;

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain chain) throws ServletException, IOException {
        String token = cookieService.readCookie(request, CookieService.ACCESS_COOKIE);
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        // The cookie wins over the header, which is used only when no access cookie was found.
        // "Bearer " is seven characters, so substring(7) keeps only the token: "Bearer abc" gives
        // "abc".
        if (token == null && header != null && header.startsWith("Bearer ")) {
            token = header.substring(7);
        }
        if (token != null) {
            try {
                var claims = jwtService.parse(token);
                // A token of any other type, or one with no "type" claim, is ignored even when
                // parse succeeds.
                if ("access".equals(claims.get("type", String.class))) {
                    var user = userDetailsService.loadUserByUsername(claims.get("username", String.class));
                    if (user.isEnabled() && user.isAccountNonLocked()) {
                        // Credentials stay null and the authorities come from the loaded user, so
                        // the permissions are those of the stored user when the request is
                        // handled, not anything carried in the token.
                        SecurityContextHolder.getContext().setAuthentication(
                                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
                    }
                }
            } catch (Exception e) {
                // The catch covers a parse failure and a failed user lookup alike; both leave the
                // context unauthenticated.
                log.debug("JWT rejected: {}", e.getMessage());
            }
        }
        // Reached on every path, so a rejected token never ends the request here; a protected
        // endpoint then answers through the 401 entry point.
        chain.doFilter(request, response);
    }
}
