/*
 * Lets callers with the ADMIN role (authority ROLE_ADMIN) read system information and start an
 * update run. The POST asks SystemService whether an update is running first and only then starts
 * one.
 */
package io.caldabex.apps.tresen.controllers;

import io.caldabex.apps.tresen.dtos.SystemInfoResponse;
import io.caldabex.apps.tresen.services.SystemService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class SystemController {

    private final SystemService systemService;

    @GetMapping("/info")
    public SystemInfoResponse info() {
        return systemService.collect();
    }

    @PostMapping("/update")
    public ResponseEntity<Map<String, Object>> update() {
        if (systemService.isUpdateRunning()) {
            // Answers 409 with started=false when an update is already running, so no second run
            // is started.
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                    "started", false,
                    "message", "Es laeuft bereits ein Update."));
        }
        String runId = systemService.startUpdate();
        // 202 Accepted carries the run id and the topic constant from SystemService. Map.of
        // rejects null values, so startUpdate must return a non-null id.
        return ResponseEntity.accepted().body(Map.of(
                "started", true,
                "runId", runId,
                "topic", SystemService.UPDATE_TOPIC));
    }
}
