/*
 * Builds the HTTP security chain, the password encoder and the CORS rules. The chain keeps no
 * session, turns off the basic, form and logout mechanisms, and places a JwtAuthenticationFilter
 * built from the three injected services before UsernamePasswordAuthenticationFilter, so each
 * request is authenticated from its token alone. @EnableMethodSecurity switches on the
 * @PreAuthorize checks that the controllers carry. The CORS source takes its allowed origins from
 * app.cors.allowed-origins, the same property WebSocketConfig uses for the STOMP endpoint.
 */
package io.caldabex.apps.tresen.config;

import io.caldabex.apps.tresen.services.AppSettingsService;
import io.caldabex.apps.tresen.services.CookieService;
import io.caldabex.apps.tresen.services.CustomUserDetailsService;
import io.caldabex.apps.tresen.services.JwtService;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * Stateless JWT security: /auth/**, /public/** and the /ws handshake are open, everything else
 * needs a login (401 without one); @PreAuthorize decides the rest.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtService jwtService, CookieService cookieService,
                                                   CustomUserDetailsService userDetailsService) throws Exception {
        return http
                .csrf(AbstractHttpConfigurer::disable)
                .cors(Customizer.withDefaults())
                .httpBasic(AbstractHttpConfigurer::disable)
                .formLogin(AbstractHttpConfigurer::disable)
                .logout(AbstractHttpConfigurer::disable)
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(a -> a
                        .requestMatchers("/auth/**", "/public/**", "/error",
                                AppSettingsService.WEBSOCKET_PATH, AppSettingsService.WEBSOCKET_PATH + "/**").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(new JwtAuthenticationFilter(jwtService, cookieService, userDetailsService),
                        UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Uses BCrypt at its default strength, so stored password hashes must be BCrypt hashes for
        // logins to match.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public CorsConfigurationSource corsConfigurationSource(@Value("${app.cors.allowed-origins}") List<String> origins) {
        var config = new CorsConfiguration();
        // Patterns are used because, with credentials allowed, Spring rejects a plain "*" among
        // allowed origins but accepts it as a pattern.
        config.setAllowedOriginPatterns(origins);
        config.setAllowedMethods(List.of("*"));
        config.setAllowedHeaders(List.of("*"));
        // Lets browsers send the accessToken cookie on cross-origin calls, which the JWT filter
        // reads first.
        config.setAllowCredentials(true);
        var source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", config);
        return source;
    }
}
