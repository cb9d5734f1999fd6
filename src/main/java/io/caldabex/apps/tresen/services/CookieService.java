/*
 * Builds, adds and reads the HttpOnly access and refresh cookies. Lifetimes come from the JWT
 * properties in milliseconds and are turned into seconds; clearing sends empty values with max-age
 * 0. Each cookie is bound to the host name the request addressed, and its SameSite value becomes
 * None for secure cookies when the Origin header names a different origin.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.config.JwtProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CookieService {

  public static final String ACCESS_COOKIE = "accessToken";
  public static final String REFRESH_COOKIE = "refreshToken";
  private static final String REFRESH_PATH = "/";

  private final JwtProperties props;

  public void setAccessCookie(HttpServletRequest request, HttpServletResponse response, String token) {
    // Milliseconds to seconds by integer division, e.g. 900000 becomes 900.
    long maxAge = props.getAccessExpiration() / 1000;
    response.addHeader(HttpHeaders.SET_COOKIE,
        build(request, ACCESS_COOKIE, token, "/", maxAge).toString());
  }

  public void setRefreshCookie(HttpServletRequest request, HttpServletResponse response, String token) {
    long maxAge = props.getRefreshExpiration() / 1000;
    response.addHeader(HttpHeaders.SET_COOKIE,
        build(request, REFRESH_COOKIE, token, REFRESH_PATH, maxAge).toString());
  }

  /**
   * Uses the same names, paths and domain rule as when setting, so the browser replaces the
   * existing cookies.
   */
  public void clearAuthCookies(HttpServletRequest request, HttpServletResponse response) {
    response.addHeader(HttpHeaders.SET_COOKIE,
        build(request, ACCESS_COOKIE, "", "/", 0).toString());
    response.addHeader(HttpHeaders.SET_COOKIE,
        build(request, REFRESH_COOKIE, "", REFRESH_PATH, 0).toString());
  }

  /**
   * Returns the first cookie with that name, or null when the request carries none.
   */
  public String readCookie(HttpServletRequest request, String name) {
    if (request.getCookies() == null)
      return null;
    for (var c : request.getCookies()) {
      if (name.equals(c.getName()))
        return c.getValue();
    }
    return null;
  }

  private ResponseCookie build(HttpServletRequest request, String name, String value, String path, long maxAge) {
    var b = ResponseCookie.from(name, value)
        .httpOnly(true)
        .secure(props.isCookieSecure())
        .sameSite(sameSite(request))
        .path(path)
        .maxAge(maxAge);

    // The domain is the request's server name; it is skipped when blank or when it contains a
    // colon, as an IPv6 literal does.
    var backendHost = request.getServerName();
    if (backendHost != null && !backendHost.isBlank() && !backendHost.contains(":")) {
      b.domain(backendHost);
    }
    return b.build();
  }

  private String sameSite(HttpServletRequest request) {
    var configured = props.getCookieSameSite();
    if (!props.isCookieSecure())
      return configured;

    var origin = request.getHeader(HttpHeaders.ORIGIN);
    if (origin == null || origin.isBlank())
      return configured;

    try {
      var originUri = URI.create(origin);
      if (originUri.getHost() == null || originUri.getScheme() == null)
        return configured;

      var sameOrigin = originUri.getScheme().equalsIgnoreCase(request.getScheme())
          && originUri.getHost().equalsIgnoreCase(request.getServerName())
          && effectivePort(originUri.getScheme(), originUri.getPort()) == effectivePort(request.getScheme(), request.getServerPort());

      return sameOrigin ? configured : "None";
    } catch (IllegalArgumentException ignored) {
      return configured;
    }
  }

  /**
   * URI ports are -1 when absent, so the scheme default stands in: https without a port compares
   * as 443, any other scheme as 80.
   */
  private int effectivePort(String scheme, int port) {
    if (port >= 0)
      return port;
    return "https".equalsIgnoreCase(scheme) ? 443 : 80;
  }
}
