/*
 * Manages roles and lists permissions, all behind the class-level ROLE_MANAGE check. Create and
 * update turn the request's permission ids into permission entities through resolve and attach
 * that set to the role. Create refuses a name that already exists, and both run in a transaction.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.RoleResponse;
import io.caldabex.apps.tresen.dtos.UpsertRoleRequest;
import io.caldabex.apps.tresen.models.Permission;
import io.caldabex.apps.tresen.models.Role;
import io.caldabex.apps.tresen.repositories.PermissionRepository;
import io.caldabex.apps.tresen.repositories.RoleRepository;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
@RequiredArgsConstructor
@PreAuthorize("hasAuthority('ROLE_MANAGE')")
public class RoleController {

    private final RoleRepository roleRepository;
    private final PermissionRepository permissionRepository;

    @GetMapping("/roles")
    public List<RoleResponse> listRoles() {
        return roleRepository.findAll().stream().map(RoleResponse::from).toList();
    }

    @GetMapping("/permissions")
    public List<Permission> listPermissions() {
        // Permission entities are returned directly rather than through a response DTO.
        return permissionRepository.findAll();
    }

    @PostMapping("/roles")
    @Transactional
    public ResponseEntity<RoleResponse> create(@Valid @RequestBody UpsertRoleRequest req) {
        // A duplicate name throws IllegalArgumentException before any permission lookup or save.
        if (roleRepository.existsByName(req.name()))
            throw new IllegalArgumentException("Role already exists");
        Set<Permission> perms = resolve(req.permissionIds());
        Role role = roleRepository.save(Role.builder().name(req.name()).permissions(perms).build());
        return ResponseEntity.ok(RoleResponse.from(role));
    }

    @PatchMapping("/roles/{id}")
    @Transactional
    public RoleResponse update(@PathVariable UUID id, @Valid @RequestBody UpsertRoleRequest req) {
        // An unknown id makes orElseThrow throw NoSuchElementException.
        Role role = roleRepository.findById(id).orElseThrow();
        role.setName(req.name());
        // No save call follows, so the new name and permission set are persisted only if the
        // loaded role is managed within this transaction.
        role.setPermissions(resolve(req.permissionIds()));
        return RoleResponse.from(role);
    }

    @DeleteMapping("/roles/{id}")
    public ResponseEntity<Void> delete(@PathVariable UUID id) {
        roleRepository.deleteById(id);
        return ResponseEntity.noContent().build();
    }

    private Set<Permission> resolve(Set<UUID> ids) {
        // Null or empty ids give a new empty mutable set, so a role can be stored with no
        // permissions. findAllById returns only the entities it finds, so ids {a, b} with b
        // unknown resolve to {a}.
        if (ids == null || ids.isEmpty()) return new HashSet<>();
        return new HashSet<>(permissionRepository.findAllById(ids));
    }

}
