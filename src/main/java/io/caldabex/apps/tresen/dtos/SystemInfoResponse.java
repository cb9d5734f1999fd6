/*
 * Host and runtime metrics grouped into nested records for the OS, CPU, memory, each disk and the
 * JVM, plus uptime, boot time, snapshot time, and backend version and commit.
 */
package io.caldabex.apps.tresen.dtos;

import java.time.Instant;
import java.util.List;

public record SystemInfoResponse(
    OsInfo os,
    CpuInfo cpu,
    MemoryInfo memory,
    List<DiskInfo> disks,
    JvmInfo jvm,
    long uptimeSeconds,
    Instant bootedAt,
    Instant timestamp,
    String backendVersion,
    String backendCommit
) {

  public record OsInfo(
      String name,
      String version,
      String arch,
      String hostname,
      String distroId,
      String distroName,
      String distroVersion,
      String prettyName,
      String kernel
  ) {

  }

  /**
   * Processor model and count, with system load average and system and process CPU load figures.
   */
  public record CpuInfo(
      String model,
      int availableProcessors,
      double systemLoadAverage,
      double systemCpuLoad,
      double processCpuLoad
  ) {

  }

  /**
   * Memory and swap sizes in bytes, alongside a usage percentage.
   */
  public record MemoryInfo(
      long totalBytes,
      long freeBytes,
      long usedBytes,
      long availableBytes,
      long swapTotalBytes,
      long swapFreeBytes,
      double usagePercent
  ) {

  }

  /**
   * A disk's name and mount point, with sizes in bytes and a usage percentage.
   */
  public record DiskInfo(
      String name,
      String mount,
      long totalBytes,
      long freeBytes,
      long usableBytes,
      long usedBytes,
      double usagePercent
  ) {

  }

  /**
   * JVM version and vendor, heap and non-heap memory figures, and the thread count.
   */
  public record JvmInfo(
      String version,
      String vendor,
      long heapUsed,
      long heapMax,
      long heapCommitted,
      long nonHeapUsed,
      int threads
  ) {

  }
}
