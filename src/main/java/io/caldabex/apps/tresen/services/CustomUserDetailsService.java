/*
 * Loads a user by username for Spring Security. It turns the stored roles and permissions into
 * authorities, and the enabled and locked flags into account state.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.repositories.UserRepository;

import jakarta.transaction.Transactional;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Authorities are "ROLE_" + each role's name plus the names of those roles' permissions.
 */
@Service
@RequiredArgsConstructor
public class CustomUserDetailsService implements UserDetailsService {

    private final UserRepository userRepository;

    /**
     * The transaction spans the lookup and the reads of the role and permission collections.
     */
    @Override
    @Transactional
    public UserDetails loadUserByUsername(String username) {
        // An unknown username throws UsernameNotFoundException, which Spring Security treats as a
        // failed login.
        var user = userRepository.findByUsername(username)
                .orElseThrow(() -> new UsernameNotFoundException("User not found"));
        // LinkedHashSet drops duplicates and keeps first-seen order. For example, role ADMIN with
        // permissions A and B, then role STAFF with B, gives ROLE_ADMIN, A, B, ROLE_STAFF.
        Set<GrantedAuthority> authorities = new LinkedHashSet<>();
        user.getRoles().forEach(role -> {
            authorities.add(new SimpleGrantedAuthority("ROLE_" + role.getName()));
            role.getPermissions().forEach(p -> authorities.add(new SimpleGrantedAuthority(p.getName())));
        });
        // This User is Spring Security's builder, not the entity. disabled takes the negation of
        // enabled.
        return User.withUsername(user.getUsername())
                .password(user.getPasswordHash())
                .authorities(authorities)
                .disabled(!user.isEnabled())
                .accountLocked(user.isLocked())
                .build();
    }
}
