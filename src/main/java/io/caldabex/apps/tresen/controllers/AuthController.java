/*
 * Authentication endpoints under /auth. Login and refresh return the caller's MeResponse, logout
 * calls AuthService and then disables the user's push devices, and the /me routes read the
 * signed-in user or change that user's own username and password. Most calls hand the raw servlet
 * request and response to AuthService, and the controller only wraps the result in an HTTP status.
 * No method carries an authorization annotation; the /me handlers instead answer 401 themselves
 * when no principal is resolved.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.LoginRequest;
import io.caldabex.apps.tresen.dtos.MeResponse;
import io.caldabex.apps.tresen.dtos.OwnPasswordChangeRequest;
import io.caldabex.apps.tresen.dtos.UpdateUsernameRequest;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.UserRepository;
import io.caldabex.apps.tresen.services.AuthService;
import io.caldabex.apps.tresen.services.PushDeviceService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/auth")
@RequiredArgsConstructor
public class AuthController {

    private final AuthService authService;
    private final UserRepository userRepository;
    private final PushDeviceService pushDeviceService;

    @PostMapping("/login")
    public ResponseEntity<MeResponse> login(@Valid @RequestBody LoginRequest req, HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(authService.login(req, request, response));
    }

    /**
     * This endpoint takes no body, so whatever the refresh relies on must come from the servlet
     * request handed to AuthService.
     */
    @PostMapping("/refresh")
    public ResponseEntity<MeResponse> refresh(HttpServletRequest request, HttpServletResponse response) {
        return ResponseEntity.ok(authService.refresh(request, response));
    }

    @PostMapping("/logout")
    public ResponseEntity<Void> logout(HttpServletRequest request, HttpServletResponse response, @AuthenticationPrincipal UserDetails principal) {
        // AuthService.logout runs first. Push devices are disabled afterwards, and only when a
        // principal was resolved, so an anonymous logout still gets 204 without touching any
        // devices.
        authService.logout(request, response);
        if (principal != null) {
            pushDeviceService.disableAll(principal.getUsername());
        }
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/me")
    public ResponseEntity<MeResponse> me(@AuthenticationPrincipal UserDetails principal) {
        if (principal == null) return ResponseEntity.status(401).build();
        // The principal carries only the username, so the full User is reloaded. The no-argument
        // orElseThrow throws NoSuchElementException if that username no longer exists.
        User user = userRepository.findByUsername(principal.getUsername()).orElseThrow();
        return ResponseEntity.ok(authService.toMe(user));
    }

    @PatchMapping("/me")
    public ResponseEntity<MeResponse> updateUsername(
            @AuthenticationPrincipal UserDetails principal,
            @Valid @RequestBody UpdateUsernameRequest req,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        if (principal == null) return ResponseEntity.status(401).build();
        // The account to rename is taken from the principal, never from the body, so a caller can
        // only change their own username.
        return ResponseEntity.ok(authService.updateUsername(principal.getUsername(), req, request, response));
    }

    @PatchMapping("/me/password")
    public ResponseEntity<MeResponse> changeOwnPassword(
            @AuthenticationPrincipal UserDetails principal,
            @Valid @RequestBody OwnPasswordChangeRequest req,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        if (principal == null) return ResponseEntity.status(401).build();
        return ResponseEntity.ok(authService.changeOwnPassword(principal.getUsername(), req, request, response));
    }
}
