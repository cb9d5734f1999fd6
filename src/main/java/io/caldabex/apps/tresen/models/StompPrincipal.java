package io.caldabex.apps.tresen.models;

import java.security.Principal;

/** The user bound to a STOMP session at CONNECT. */
public record StompPrincipal(String username, String userId) implements Principal {

    @Override
    public String getName() {
        return username;
    }
}
