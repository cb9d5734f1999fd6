/*
 * Handles cookie-based login, token refresh, logout and self-service changes to username and
 * password. Each successful path ends in issueTokens, which creates an access token and a refresh
 * token, stores the refresh token's hash under a random id, and writes both as cookies. Refresh
 * finds the presented token by hash, revokes it and links it to its replacement; a revoked or
 * expired token, or a disabled or locked user, instead revokes every token of that user and clears
 * the cookies. toMe assembles the returned profile with role names and merged permissions.
 */
package io.caldabex.apps.tresen.services;

import io.jsonwebtoken.Claims;
import io.caldabex.apps.tresen.config.JwtProperties;
import io.caldabex.apps.tresen.dtos.LoginRequest;
import io.caldabex.apps.tresen.dtos.MeResponse;
import io.caldabex.apps.tresen.dtos.OwnPasswordChangeRequest;
import io.caldabex.apps.tresen.dtos.UpdateUsernameRequest;
import io.caldabex.apps.tresen.models.RefreshToken;
import io.caldabex.apps.tresen.models.User;
import io.caldabex.apps.tresen.repositories.RefreshTokenRepository;
import io.caldabex.apps.tresen.repositories.UserRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.transaction.Transactional;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AuthService {

  private final UserRepository userRepository;
  private final RefreshTokenRepository refreshTokenRepository;
  private final PasswordEncoder passwordEncoder;
  private final JwtService jwtService;
  private final JwtProperties jwtProperties;
  private final CookieService cookieService;
  private final UserService userService;

  @Transactional
  public MeResponse login(LoginRequest req, HttpServletRequest request, HttpServletResponse response) {
    // Lowercased and trimmed before lookup, so " Alice " and "alice" find the same record.
    var username = req.username().toLowerCase(Locale.ROOT).trim();
    // An unknown user and a wrong password both throw BadCredentialsException with the same
    // message.
    var user = userRepository.findByUsername(username)
        .orElseThrow(() -> new BadCredentialsException("Invalid credentials"));

    if (!passwordEncoder.matches(req.password(), user.getPasswordHash())) {
      throw new BadCredentialsException("Invalid credentials");
    }
    // The enabled and locked checks run only after the password matched, so these distinct errors
    // appear only for correct credentials.
    if (!user.isEnabled())
      throw new DisabledException("User disabled");
    if (user.isLocked())
      throw new LockedException("User locked");

    // Set on the entity loaded in this transaction; no explicit save follows.
    user.setLastLogin(Instant.now());

    issueTokens(user, request, response);
    return toMe(user);
  }

  @Transactional
  public MeResponse updateUsername(String currentUsername, UpdateUsernameRequest req, HttpServletRequest request,
      HttpServletResponse response) {
    // Finds the caller by current username, lets the user service apply the change, then issues
    // new cookies for the user it returns.
    var user = userRepository.findByUsername(currentUsername)
        .orElseThrow(() -> new BadCredentialsException("User not found"));
    user = userService.updateUsername(user.getId(), req);
    issueTokens(user, request, response);
    return toMe(user);
  }

  @Transactional
  public MeResponse changeOwnPassword(String currentUsername, OwnPasswordChangeRequest req, HttpServletRequest request,
      HttpServletResponse response) {
    var user = userRepository.findByUsername(currentUsername)
        .orElseThrow(() -> new BadCredentialsException("User not found"));
    // The user service performs the change; fresh tokens are then issued for the returned user.
    user = userService.changeOwnPassword(user.getId(), req);
    issueTokens(user, request, response);
    return toMe(user);
  }

  // The revocations made before a refusal must stay, so the refusal does not roll them back.
  @Transactional(dontRollbackOn = BadCredentialsException.class)
  public MeResponse refresh(HttpServletRequest request, HttpServletResponse response) {
    // A missing cookie, an unparseable token and a wrong type all end in BadCredentialsException
    // before the token table is read.
    var token = cookieService.readCookie(request, CookieService.REFRESH_COOKIE);
    if (token == null)
      throw new BadCredentialsException("No refresh token");

    Claims claims;
    try {
      // Any failure while parsing, whatever its type, becomes the same BadCredentialsException.
      claims = jwtService.parse(token);
    } catch (Exception e) {
      throw new BadCredentialsException("Invalid refresh token");
    }

    // Only tokens whose type claim is "refresh" are accepted, so an access token placed in the
    // refresh cookie is refused.
    if (!"refresh".equals(claims.get("type", String.class)))
      throw new BadCredentialsException("Wrong token type");

    // Tokens are matched by hash, since issueTokens persists only the hash.
    var hash = jwtService.hash(token);
    var stored = refreshTokenRepository.findByTokenHash(hash)
        .orElseThrow(() -> new BadCredentialsException("Refresh token unknown"));

    if (stored.isRevoked() || stored.getExpiresAt().isBefore(Instant.now())) {
      // reuse / expired: harte Policy: alle User-Tokens killen
      refreshTokenRepository.revokeAllByUserId(stored.getUserId());
      cookieService.clearAuthCookies(request, response);
      throw new BadCredentialsException("Refresh token expired or revoked");
    }

    // A token whose user no longer exists is refused without revoking anything.
    var user = userRepository.findById(stored.getUserId())
        .orElseThrow(() -> new BadCredentialsException("User not found"));

    // Disabled or locked users lose all refresh tokens and their cookies, as in the revoked or
    // expired case.
    if (!user.isEnabled() || user.isLocked()) {
      refreshTokenRepository.revokeAllByUserId(user.getId());
      cookieService.clearAuthCookies(request, response);
      throw new BadCredentialsException("User disabled or locked");
    }

    // Rotation: alten widerrufen, neuen ausstellen
    stored.setRevoked(true);

    var newStored = issueTokens(user, request, response);
    // The new row's id is the new token's jti; storing it as replacedById on the old row records
    // the rotation chain.
    stored.setReplacedById(newStored.getId());

    return toMe(user);
  }

  @Transactional
  public void logout(HttpServletRequest request, HttpServletResponse response) {
    var token = cookieService.readCookie(request, CookieService.REFRESH_COOKIE);
    // Without a refresh cookie nothing is revoked, but the cookies are still cleared.
    if (token != null) {
      try {
        // Any exception from hashing or lookup is swallowed so the cookies below are cleared in
        // every case; an unknown token is simply ignored.
        var hash = jwtService.hash(token);
        refreshTokenRepository.findByTokenHash(hash).ifPresent(rt -> rt.setRevoked(true));
      } catch (Exception ignored) {
      }
    }
    cookieService.clearAuthCookies(request, response);
  }

  public MeResponse toMe(User user) {
    // Role names keep role order; permissions are deduplicated across roles in first-seen order,
    // e.g. roles with {read, write} and {write, delete} yield [read, write, delete].
    var roles = user.getRoles().stream().map(r -> r.getName()).toList();
    Set<String> perms = new LinkedHashSet<>();
    user.getRoles().forEach(r -> r.getPermissions().forEach(p -> perms.add(p.getName())));
    return new MeResponse(
        user.getId(),
        user.getUsername(),
        roles,
        new ArrayList<>(perms),
        user.isEnabled(),
        user.isLocked(),
        user.getCreatedAt(),
        user.getUpdatedAt(),
        user.getLastLogin());

  }

  /**
   * The random UUID serves both as the refresh token's jti and as the stored row's id; only the
   * token's hash is persisted, expiring at now plus the refresh lifetime in milliseconds. The
   * access cookie is added before the refresh cookie, and the saved row is returned so refresh can
   * link to it.
   */
  private RefreshToken issueTokens(User user, HttpServletRequest request, HttpServletResponse response) {
    var access = jwtService.generateAccessToken(user);
    var jti = UUID.randomUUID();
    var refresh = jwtService.generateRefreshToken(user, jti);

    var hash = jwtService.hash(refresh);
    var stored = RefreshToken.builder()
        .id(jti)
        .userId(user.getId())
        .tokenHash(hash)
        .expiresAt(Instant.now().plusMillis(jwtProperties.getRefreshExpiration()))
        .build();
    stored = refreshTokenRepository.save(stored);

    cookieService.setAccessCookie(request, response, access);
    cookieService.setRefreshCookie(request, response, refresh);
    return stored;
  }

}
