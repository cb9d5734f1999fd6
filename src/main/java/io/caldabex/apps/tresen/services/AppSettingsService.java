/*
 * Keeps a single settings row with id 1, which is created with defaults on first read, validates
 * and stores admin edits, and turns the stored values into an admin view and a public client
 * configuration. Update validates the logo asset and normalizes the API path and public base URL
 * before saving, then hands the saved entity to the server management service. The public view
 * derives backend, API and WebSocket URLs, and falls back to the incoming request's scheme, host
 * and port when no public base URL is stored. Path and URL rules throw IllegalArgumentException
 * with German messages on bad input.
 */
package io.caldabex.apps.tresen.services;

import io.caldabex.apps.tresen.config.AppSettingsProperties;
import io.caldabex.apps.tresen.dtos.AppSettingsResponse;
import io.caldabex.apps.tresen.dtos.PublicAppConfigResponse;
import io.caldabex.apps.tresen.dtos.UpdateAppSettingsRequest;
import io.caldabex.apps.tresen.models.AppSettings;
import io.caldabex.apps.tresen.models.FileAsset;
import io.caldabex.apps.tresen.repositories.AppSettingsRepository;
import io.caldabex.apps.tresen.repositories.FileAssetRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.transaction.Transactional;

import java.net.URI;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@RequiredArgsConstructor
public class AppSettingsService {
  /**
   * Appended to the backend origin, after its scheme is switched to ws or wss, to form the
   * WebSocket URL.
   */
  public static final String WEBSOCKET_PATH = "/ws";

  private final AppSettingsRepository repository;
  private final FileAssetRepository fileAssetRepository;
  private final AppSettingsProperties appSettingsProperties;
  private final BuildInfoService buildInfo;
  private final ServerManagementService serverManagement;

  /**
   * Looks up id 1 and saves a default row only when none exists; the default API path comes from
   * configuration, with "/" as fallback when that value is blank.
   */
  @Transactional
  public AppSettings getOrCreate() {
    return repository.findById(1L).orElseGet(() -> repository.save(
        AppSettings.builder()
            .id(1L)
            .appName("Tresen")
            .shortName("Tresen")
            .apiPath(normalizePath(appSettingsProperties.getDefaultApiPath(), "/"))
            .updatedAt(Instant.now())
            .build()));
  }

  @Transactional
  public AppSettings update(UpdateAppSettingsRequest request) {
    // The row is loaded or created first, so an update also works on an empty table.
    var settings = getOrCreate();
    // A blank request path falls back to the configured default; a path that breaks the segment
    // rule throws here, before any field is changed.
    var apiPath = normalizePath(request.apiPath(), appSettingsProperties.getDefaultApiPath());

    // A null logo id clears the logo; a non-null id must name an existing asset whose scope is
    // GENERIC, or the update is refused.
    if (request.logoAssetId() != null) {
      var asset = fileAssetRepository.findById(request.logoAssetId())
          .orElseThrow(() -> new IllegalArgumentException("Logo-Datei wurde nicht gefunden"));
      if (asset.getScope() != FileAsset.Scope.GENERIC) {
        throw new IllegalArgumentException("Als Logo ist nur eine allgemeine Bilddatei erlaubt");
      }
    }

    // Names are stored trimmed; the base URL becomes null when blank.
    settings.setAppName(request.appName().trim());
    settings.setShortName(request.shortName().trim());
    settings.setPublicBaseUrl(normalizeBaseUrl(request.publicBaseUrl()));
    settings.setApiPath(apiPath);
    settings.setLogoAssetId(request.logoAssetId());
    settings.setUpdatedAt(Instant.now());
    var updated = repository.save(settings);

    // The server management service receives the saved entity, so it works with the values just
    // written.
    serverManagement.synchronize(updated);
    return updated;
  }

  /**
   * Builds the admin view from the stored settings plus the server description; the logo URL is
   * the fixed path /public/logo when a logo asset id is set, else null.
   */
  public AppSettingsResponse toAdminResponse(AppSettings settings) {
    var server = serverManagement.describe(settings);
    return new AppSettingsResponse(
        settings.getAppName(),
        settings.getShortName(),
        settings.getPublicBaseUrl(),
        settings.getApiPath(),
        settings.getLogoAssetId(),
        settings.getLogoAssetId() == null ? null : "/public/logo",
        server.storageBaseDir(),
        settings.getUpdatedAt(),
        server);
  }

  public PublicAppConfigResponse toPublicResponse(AppSettings settings, HttpServletRequest request) {
    var backendUrl = settings.getPublicBaseUrl();
    // With no stored public base URL, the origin of the current request is used, so the derived
    // URLs follow the host the client reached.
    if (backendUrl == null || backendUrl.isBlank())
      backendUrl = requestOrigin(request);

    var apiUrl = joinUrl(backendUrl, settings.getApiPath());
    var wsUrl = websocketUrl(backendUrl);
    // The stored base URL is passed as entered and may be null, while the resolved backend origin
    // fills two later fields.
    return new PublicAppConfigResponse(
        settings.getAppName(),
        settings.getShortName(),
        settings.getPublicBaseUrl(),
        settings.getApiPath(),
        settings.getLogoAssetId() == null ? null : "/public/logo",
        backendUrl,
        apiUrl,
        wsUrl,
        backendUrl,
        buildInfo.version(),
        buildInfo.commit());
  }

  private String requestOrigin(HttpServletRequest request) {
    var defaultPort = ("http".equalsIgnoreCase(request.getScheme()) && request.getServerPort() == 80)
        || ("https".equalsIgnoreCase(request.getScheme()) && request.getServerPort() == 443);
    return UriComponentsBuilder.newInstance()
        .scheme(request.getScheme())
        .host(request.getServerName())
        .port(defaultPort ? -1 : request.getServerPort())
        .build()
        .toUriString();
  }

  /**
   * A null, blank or "/" path returns the origin unchanged; otherwise a missing leading slash is
   * added, so "api" and "/api" both give origin/api.
   */
  private String joinUrl(String origin, String path) {
    var normalizedPath = (path == null || path.isBlank()) ? "/" : path.trim();
    if ("/".equals(normalizedPath))
      return origin;
    return origin + (normalizedPath.startsWith("/") ? normalizedPath : "/" + normalizedPath);
  }

  private String websocketUrl(String origin) {
    var wsScheme = origin.regionMatches(true, 0, "https://", 0, "https://".length()) ? "wss://" : "ws://";
    var wsOrigin = wsScheme + origin.substring(origin.indexOf("://") + 3);
    return joinUrl(wsOrigin, WEBSOCKET_PATH);
  }

  private String normalizeBaseUrl(String value) {
    if (value == null || value.isBlank())
      return null;
    var normalized = value.trim();
    try {
      var uri = URI.create(normalized);
      if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
          || uri.getHost() == null
          || uri.getUserInfo() != null
          || (uri.getPath() != null && !uri.getPath().isBlank() && !"/".equals(uri.getPath()))
          || uri.getQuery() != null
          || uri.getFragment() != null) {
        throw new IllegalArgumentException("Die öffentliche URL muss eine gültige HTTP(S)-URL sein");
      }
    } catch (IllegalArgumentException exception) {
      throw new IllegalArgumentException("Die öffentliche URL muss eine gültige HTTP(S)-URL sein");
    }
    return normalized.replaceFirst("/+$", "");
  }

  /**
   * Uses the fallback for null or blank input, then requires either "/" alone or one or more
   * slash-led segments of letters, digits, underscore or hyphen: "/api/v1" passes, while "api",
   * "/api/" and "/a b" throw.
   */
  private String normalizePath(String value, String fallback) {
    var normalized = value == null || value.isBlank() ? fallback : value.trim();
    if (!normalized.matches("^/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*$|^/$")) {
      throw new IllegalArgumentException("Pfade dürfen nur aus sicheren URL-Pfadsegmenten bestehen");
    }
    if (normalized.length() > 1)
      normalized = normalized.replaceFirst("/+$", "");
    return normalized;
  }
}
