/*
 * Immutable snapshot that groups CPU, memory, per-disk and JVM figures with the process uptime and
 * the instant the snapshot was taken, with one nested record for each group.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;
import java.util.List;

public record SystemMetrics(
    CpuMetrics cpu,
    MemoryMetrics memory,
    List<DiskMetrics> disks,
    JvmMetrics jvm,
    long uptimeSeconds,
    Instant timestamp
) {

    public record CpuMetrics(
        double systemLoadAverage,
        double systemCpuLoad,
        double processCpuLoad
    ) {}

    public record MemoryMetrics(
        long usedBytes,
        long freeBytes,
        long availableBytes,
        long swapFreeBytes,
        double usagePercent
    ) {}

    /**
     * One element of the disks list, identified by its mount string, with used, free and usable
     * byte counts kept as separate values.
     */
    public record DiskMetrics(
        String mount,
        long usedBytes,
        long freeBytes,
        long usableBytes,
        double usagePercent
    ) {}

    public record JvmMetrics(
        long heapUsed,
        long nonHeapUsed,
        int threads
    ) {}
}
