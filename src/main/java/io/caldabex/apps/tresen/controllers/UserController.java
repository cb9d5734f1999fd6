/*
 * Staff-account endpoints under /users, guarded by the class-level @PreAuthorize. Each one
 * delegates to UserService and maps the resulting user entity through UserResponse.from, so
 * responses have the shape of UserResponse rather than of the entity.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.CreateUserRequest;
import io.caldabex.apps.tresen.dtos.PasswordChangeRequest;
import io.caldabex.apps.tresen.dtos.UpdateUserRequest;
import io.caldabex.apps.tresen.dtos.UserResponse;
import io.caldabex.apps.tresen.services.UserService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Staff accounts; every endpoint needs USER_MANAGE.
 */
@RestController
@RequestMapping("/users")
@RequiredArgsConstructor
@PreAuthorize("hasAuthority('USER_MANAGE')")
public class UserController {

    private final UserService userService;

    @GetMapping
    public List<UserResponse> list() {
        // Maps each user the service returns; toList yields an unmodifiable list.
        return userService.list().stream().map(UserResponse::from).toList();
    }

    @PostMapping
    public UserResponse create(@Valid @RequestBody CreateUserRequest req) {
        return UserResponse.from(userService.create(req));
    }

    @PatchMapping("/{id}")
    public UserResponse update(@PathVariable UUID id, @Valid @RequestBody UpdateUserRequest req) {
        return UserResponse.from(userService.update(id, req));
    }

    @PatchMapping("/{id}/password")
    public UserResponse changePassword(@PathVariable UUID id, @Valid @RequestBody PasswordChangeRequest req) {
        // Answers with the updated user rather than an empty body.
        return UserResponse.from(userService.changePassword(id, req));
    }
}
