/*
 * Builds a notice with a fixed German message saying an update run succeeded and whether the
 * services restart now or need a restart.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;

public record SystemUpdateNotice(Kind kind, String runId, String message, Instant timestamp) {
    public enum Kind {
        RESTARTING,
        RESTART_REQUIRED
    }

    public static SystemUpdateNotice restarting(String runId) {
        return new SystemUpdateNotice(
            Kind.RESTARTING,
            runId,
            "Das Systemupdate wurde erfolgreich abgeschlossen. Die Tresen-Dienste werden neu gestartet.",
            Instant.now()
        );
    }

    /**
     * A null or blank reason is dropped; otherwise it is appended after one space, so reason "x"
     * yields the base message followed by " x".
     */
    public static SystemUpdateNotice restartRequired(String runId, String reason) {
        return new SystemUpdateNotice(
            Kind.RESTART_REQUIRED,
            runId,
            "Das Systemupdate wurde erfolgreich abgeschlossen. Ein Neustart der Tresen-Dienste ist erforderlich." +
                (reason != null && !reason.isBlank() ? " " + reason : ""),
            Instant.now()
        );
    }
}
