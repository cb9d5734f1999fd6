/*
 * Describes one step of a system update run as a single flat record in which the Kind decides
 * which fields are filled. Each factory method sets the fields its kind does not use to null and
 * stamps Instant.now(). Steps of one run share a runId: STARTED carries the package manager and
 * command, STDOUT and STDERR carry one output line, and FINISHED and FAILED carry the outcome.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;

public record SystemUpdateEvent(
    Kind kind,
    String runId,
    String packageManager,
    String command,
    String line,
    Integer exitCode,
    Boolean success,
    Long durationMillis,
    Instant timestamp
) {
    public enum Kind {
        STARTED,
        STDOUT,
        STDERR,
        FINISHED,
        FAILED
    }

    public static SystemUpdateEvent started(String runId, String pm, String cmd) {
        return new SystemUpdateEvent(Kind.STARTED, runId, pm, cmd, null, null, null, null, Instant.now());
    }

    public static SystemUpdateEvent stdout(String runId, String line) {
        return new SystemUpdateEvent(Kind.STDOUT, runId, null, null, line, null, null, null, Instant.now());
    }

    public static SystemUpdateEvent stderr(String runId, String line) {
        return new SystemUpdateEvent(Kind.STDERR, runId, null, null, line, null, null, null, Instant.now());
    }

    /**
     * success is derived from the exit code: 0 gives true, while 1 or any other value gives false.
     */
    public static SystemUpdateEvent finished(String runId, int exitCode, long durationMillis) {
        return new SystemUpdateEvent(
            Kind.FINISHED,
            runId,
            null,
            null,
            null,
            exitCode,
            exitCode == 0,
            durationMillis,
            Instant.now()
        );
    }

    /**
     * The failure reason goes in the line field and success is fixed to false, while exitCode and
     * durationMillis stay null.
     */
    public static SystemUpdateEvent failed(String runId, String reason) {
        return new SystemUpdateEvent(Kind.FAILED, runId, null, null, reason, null, false, null, Instant.now());
    }
}
