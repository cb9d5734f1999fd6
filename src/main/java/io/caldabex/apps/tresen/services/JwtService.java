package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.config.JwtProperties;
import io.caldabex.apps.tresen.models.User;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.SecretKey;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Issues and checks the HS256 tokens: the subject is the user id, "type" tells access from
 * refresh tokens.
 */
@Service
@RequiredArgsConstructor
public class JwtService {

    private final JwtProperties props;

    public String generateAccessToken(User user) {
        return token(user, "access", props.getAccessExpiration(), null);
    }

    public String generateRefreshToken(User user, UUID jti) {
        return token(user, "refresh", props.getRefreshExpiration(), jti);
    }

    /**
     * Throws a JwtException on a bad signature, a malformed or an expired token.
     */
    public Claims parse(String token) {
        return Jwts.parser().verifyWith(key()).build().parseSignedClaims(token).getPayload();
    }

    /** Hex SHA-256 of the token, the form refresh tokens are stored in. */
    public String hash(String token) {
        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(User user, String type, long expirationMillis, UUID jti) {
        var now = System.currentTimeMillis();
        var builder = Jwts.builder()
                .subject(user.getId().toString())
                .claim("username", user.getUsername())
                .claim("type", type)
                .issuedAt(new Date(now))
                .expiration(new Date(now + expirationMillis));
        if (jti != null) builder.id(jti.toString());
        return builder.signWith(key(), Jwts.SIG.HS256).compact();
    }

    private SecretKey key() {
        return Keys.hmacShaKeyFor(props.getSecret().getBytes(StandardCharsets.UTF_8));
    }
}
