/*
 * Lets the authenticated user register or remove a push device token. Both endpoints take the
 * username from the security principal and pass it, with data from the validated body, to
 * PushDeviceService. Both answer 204 with no body.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.RegisterPushDeviceRequest;
import io.caldabex.apps.tresen.dtos.UnregisterPushDeviceRequest;
import io.caldabex.apps.tresen.services.PushDeviceService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/notifications/push-devices")
@RequiredArgsConstructor
public class PushDeviceController {
    private final PushDeviceService service;

    @PutMapping
    public ResponseEntity<Void> register(@AuthenticationPrincipal UserDetails principal,
                                         @Valid @RequestBody RegisterPushDeviceRequest request) {
        // The username handed to the service comes from the principal rather than from the request
        // body, and the full validated request goes along with it.
        service.register(principal.getUsername(), request);
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping
    public ResponseEntity<Void> unregister(@AuthenticationPrincipal UserDetails principal,
                                           @Valid @RequestBody UnregisterPushDeviceRequest request) {
        // Only the token from the body is passed on, together with the caller's username, to
        // identify the device to remove.
        service.unregister(principal.getUsername(), request.token());
        return ResponseEntity.noContent().build();
    }
}
