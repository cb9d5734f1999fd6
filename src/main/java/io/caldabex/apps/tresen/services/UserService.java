/*
 * Resolves the authenticated caller to a stored User and manages accounts. It creates accounts
 * with an encoded password and resolved roles, patches names, flags and roles, and sets passwords
 * either by id or, for the caller's own account, only after the current password matches. Each of
 * the five writing methods is @Transactional. All but create change the entity returned by get in
 * place and return it; only create calls save. Name changes go through rename, which checks
 * uniqueness only when the name differs, and new passwords pass requireRepeat before they are
 * encoded.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.dtos.CreateUserRequest;
import io.caldabex.apps.tresen.dtos.OwnPasswordChangeRequest;
import io.caldabex.apps.tresen.dtos.PasswordChangeRequest;
import io.caldabex.apps.tresen.dtos.UpdateUserRequest;
import io.caldabex.apps.tresen.dtos.UpdateUsernameRequest;
import io.caldabex.apps.tresen.models.Role;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.RoleRepository;
import io.caldabex.apps.tresen.repositories.UserRepository;

import jakarta.transaction.Transactional;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * The current user, the caller's own name and password, and the staff accounts.
 */
@Service
@RequiredArgsConstructor
public class UserService {

    /**
     * These are final, so Lombok's RequiredArgsConstructor takes all three as constructor
     * parameters for injection.
     */
    private final UserRepository userRepository;
    private final RoleRepository roleRepository;
    private final PasswordEncoder passwordEncoder;

    /** The user behind the authenticated principal of this request. */
    public User getCurrentUser() {
        // With no authentication, or a principal that is not a UserDetails (an anonymous token
        // carries a String principal), the call fails before any lookup.
        var auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !(auth.getPrincipal() instanceof UserDetails principal)) {
            throw new AuthenticationCredentialsNotFoundException("Nicht angemeldet");
        }
        // If no stored user has the principal's name any more, the same exception is thrown, so
        // callers never get an empty result.
        return userRepository.findByUsername(principal.getUsername())
                .orElseThrow(() -> new AuthenticationCredentialsNotFoundException("Nicht angemeldet"));
    }

    /**
     * Returns every account unfiltered, in whatever order the repository gives.
     */
    public List<User> list() {
        return userRepository.findAll();
    }

    @Transactional
    public User create(CreateUserRequest req) {
        // The name is checked before anything is built, so a taken name fails without touching the
        // database.
        requireFreeUsername(req.username());
        // The caller becomes both creator and last updater; an unauthenticated call throws here,
        // before save.
        var current = getCurrentUser();
        // New accounts always start enabled and unlocked; roles come from resolveRoles, so with no
        // roleIds the account has an empty role set.
        return userRepository.save(User.builder()
                .username(req.username())
                .passwordHash(passwordEncoder.encode(req.password()))
                .enabled(true)
                .locked(false)
                .roles(resolveRoles(req.roleIds()))
                .createdBy(current)
                .updatedBy(current)
                .build());
    }

    @Transactional
    public User update(UUID id, UpdateUserRequest req) {
        var user = get(id);
        // A null field means leave unchanged. The name is trimmed and lowercased with Locale.ROOT
        // so that the result does not depend on the server locale; for example " Anna " becomes
        // "anna" before rename compares it.
        if (req.username() != null) {
            rename(user, req.username().trim().toLowerCase(Locale.ROOT));
        }
        if (req.enabled() != null) user.setEnabled(req.enabled());
        if (req.locked() != null) user.setLocked(req.locked());
        // Null keeps the current roles, while an empty set replaces them with no roles at all.
        if (req.roleIds() != null) user.setRoles(resolveRoles(req.roleIds()));
        // The updater is recorded even when every request field was null.
        user.setUpdatedBy(getCurrentUser());
        return user;
    }

    @Transactional
    public User changePassword(UUID id, PasswordChangeRequest req) {
        var user = get(id);
        // Unlike changeOwnPassword, no current password is required on this path; only the two new
        // entries must match.
        requireRepeat(req.password(), req.passwordRepeat());
        user.setPasswordHash(passwordEncoder.encode(req.password()));
        user.setUpdatedBy(getCurrentUser());
        return user;
    }

    @Transactional
    public User updateUsername(UUID id, UpdateUsernameRequest req) {
        var user = get(id);
        // The name is passed on exactly as received, and rename compares it case-sensitively.
        rename(user, req.username());
        return user;
    }

    @Transactional
    public User changeOwnPassword(UUID id, OwnPasswordChangeRequest req) {
        var user = get(id);
        // The stored hash is checked first, so a wrong current password is reported even when the
        // repeat also mismatches.
        if (!passwordEncoder.matches(req.currentPassword(), user.getPasswordHash())) {
            throw new IllegalArgumentException("Das aktuelle Passwort ist falsch.");
        }
        requireRepeat(req.newPassword(), req.newPasswordRepeat());
        user.setPasswordHash(passwordEncoder.encode(req.newPassword()));
        return user;
    }

    private User get(UUID id) {
        // An unknown id raises NoSuchElementException rather than returning null.
        return userRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Benutzer wurde nicht gefunden."));
    }

    private void rename(User user, String username) {
        // Skipping an unchanged name matters, because existsByUsername would otherwise find the
        // user's own row and refuse the request.
        if (!username.equals(user.getUsername())) {
            requireFreeUsername(username);
            user.setUsername(username);
        }
    }

    private void requireFreeUsername(String username) {
        if (userRepository.existsByUsername(username)) {
            throw new IllegalArgumentException("Der Benutzername ist bereits vergeben.");
        }
    }

    private void requireRepeat(String password, String repeat) {
        // A null password is refused outright, and a non-null password with a null repeat fails
        // equals; "a"/"a" passes, "a"/"b" and "a"/null throw.
        if (password == null || !password.equals(repeat)) {
            throw new IllegalArgumentException("Die Passwörter stimmen nicht überein.");
        }
    }

    /** Unknown role ids are dropped, as RoleController does with permission ids. */
    private Set<Role> resolveRoles(Set<UUID> ids) {
        // Both branches return a new mutable HashSet. findAllById yields only the roles that
        // exist, so {known, unknown} resolves to one role.
        if (ids == null || ids.isEmpty()) return new HashSet<>();
        return new HashSet<>(roleRepository.findAllById(ids));
    }
}
