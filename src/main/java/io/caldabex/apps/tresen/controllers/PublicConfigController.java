/*
 * Serves application configuration under /public. The config endpoint loads the settings and
 * passes them, with the request, to the settings service, which builds the response. The logo
 * endpoint follows the settings' logo asset id to a file asset and streams its stored content.
 * Both endpoints start from settingsService.getOrCreate().
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.PublicAppConfigResponse;
import io.caldabex.apps.tresen.models.AppSettings;
import io.caldabex.apps.tresen.models.FileAsset;
import io.caldabex.apps.tresen.repositories.FileAssetRepository;
import io.caldabex.apps.tresen.services.AppSettingsService;
import io.caldabex.apps.tresen.services.FileStorageService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/public")
@RequiredArgsConstructor
public class PublicConfigController {

    private final AppSettingsService settingsService;
    private final FileAssetRepository fileAssetRepository;
    private final FileStorageService storage;

    @GetMapping("/config")
    public PublicAppConfigResponse config(HttpServletRequest request) {
        AppSettings settings = settingsService.getOrCreate();
        return settingsService.toPublicResponse(settings, request);
    }

    @GetMapping("/logo")
    public ResponseEntity<Resource> logo() {
        AppSettings settings = settingsService.getOrCreate();
        // A settings record with no logo id answers 404 before any repository lookup.
        if (settings.getLogoAssetId() == null) return ResponseEntity.notFound().build();

        // An asset whose scope is not GENERIC is treated like a missing one, so the logo id can
        // only expose generic assets; both cases end in the 404 below.
        FileAsset asset = fileAssetRepository.findById(settings.getLogoAssetId())
                .filter(candidate -> candidate.getScope() == FileAsset.Scope.GENERIC)
                .orElse(null);
        if (asset == null) return ResponseEntity.notFound().build();

        // The stored content type is parsed as is, so a malformed value makes parseMediaType throw
        // instead of giving 404. The response is publicly cacheable for one hour (max-age=3600),
        // and nosniff tells browsers to keep the declared type.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(asset.getContentType()))
                .cacheControl(CacheControl.maxAge(1, TimeUnit.HOURS).cachePublic())
                .header("X-Content-Type-Options", "nosniff")
                .body(storage.load(asset));
    }
}
