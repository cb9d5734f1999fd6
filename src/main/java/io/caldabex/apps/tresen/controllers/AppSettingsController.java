package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.AppSettingsResponse;
import io.caldabex.apps.tresen.dtos.RotateServerSecretsRequest;
import io.caldabex.apps.tresen.dtos.ServerConfigurationResponse;
import io.caldabex.apps.tresen.dtos.UpdateAppSettingsRequest;
import io.caldabex.apps.tresen.dtos.UpdateServerConfigurationRequest;
import io.caldabex.apps.tresen.services.AppSettingsService;
import io.caldabex.apps.tresen.services.ServerManagementService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin endpoints for the app settings:
 *   - GET /admin/settings – fetch (lazy-create) the settings.
 *   - PATCH /admin/settings – update the settings.
 *   - GET /admin/settings/server and PATCH /admin/settings/server – describe
 *     and update the server configuration.
 *   - PATCH /admin/settings/server/secrets – rotate the server secrets.
 */
@RestController
@RequestMapping("/admin/settings")
@RequiredArgsConstructor
public class AppSettingsController {

  private final AppSettingsService service;
  private final ServerManagementService serverManagement;

  /**
   * Reading and writing the settings use separate fine-grained authorities, while the server
   * endpoints that change state below require the ADMIN role.
   */
  @GetMapping
  @PreAuthorize("hasAuthority('APP_CONFIG_READ')")
  public AppSettingsResponse get() {
    // Because this uses getOrCreate, a caller with only read authority can still cause the
    // settings to be created on first access.
    return service.toAdminResponse(service.getOrCreate());
  }

  @PatchMapping
  @PreAuthorize("hasAuthority('APP_CONFIG_WRITE')")
  public AppSettingsResponse update(@Valid @RequestBody UpdateAppSettingsRequest request) {
    // The saved settings go through the same admin mapping as the GET, so both endpoints return
    // one response shape.
    return service.toAdminResponse(service.update(request));
  }

  @GetMapping("/server")
  @PreAuthorize("hasAuthority('APP_CONFIG_READ')")
  public ServerConfigurationResponse getServer() {
    // The server view is built from the same settings record, so that record is also created here
    // if it is absent.
    return serverManagement.describe(service.getOrCreate());
  }

  /**
   * Persist the server configuration.
   *
   * <p>Restricted strictly to {@code ROLE_ADMIN}.
   */
  @PatchMapping("/server")
  @PreAuthorize("hasRole('ADMIN')")
  public ServerConfigurationResponse updateServer(
      @Valid @RequestBody UpdateServerConfigurationRequest request) {
    // The settings are fetched, or created if missing, before the server update is applied, and
    // the service receives both.
    return serverManagement.update(request, service.getOrCreate());
  }

  /**
   * Rotate the server secrets. Full admin only, same as
   * PATCH /admin/settings/server.
   */
  @PatchMapping("/server/secrets")
  @PreAuthorize("hasRole('ADMIN')")
  public ServerConfigurationResponse rotateServerSecrets(
      @Valid @RequestBody RotateServerSecretsRequest request) {
    return serverManagement.rotateSecrets(request, service.getOrCreate());
  }
}
