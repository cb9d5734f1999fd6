/*
 * Gathers host, CPU, memory, disk and JVM figures from the platform MXBeans, the file system roots
 * and /proc and /etc files, either as a full snapshot (collect) or as a lighter sample
 * (collectMetrics). It also runs an operating-system package upgrade. startUpdate claims the
 * single run slot in currentRunId, picks the first package manager found on PATH and hands a shell
 * command to a single worker thread. That worker streams the process's output lines as events to
 * UPDATE_TOPIC through the Spring messaging template and always publishes a finished event. On
 * exit code 0 it checks systemd and schedules a restart of tresen.target, reporting the outcome on
 * UPDATE_NOTICE_TOPIC.
 */
package io.caldabex.apps.tresen.services;

import com.sun.management.OperatingSystemMXBean;

import io.caldabex.apps.tresen.dtos.AppEvent;
import io.caldabex.apps.tresen.dtos.SystemInfoResponse;
import io.caldabex.apps.tresen.dtos.SystemMetrics;
import io.caldabex.apps.tresen.dtos.SystemUpdateEvent;
import io.caldabex.apps.tresen.dtos.SystemUpdateNotice;

import jakarta.annotation.PreDestroy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class SystemService {

    /**
     * Destination for the start, per-line output and finished events of an update run, all
     * carrying the same runId.
     */
    public static final String UPDATE_TOPIC = "/topic/system/update";
    /**
     * Destination for post-update notices: either that a restart is under way or that a manual
     * restart is required.
     */
    public static final String UPDATE_NOTICE_TOPIC = "/topic/system/update-notice";

    private final SimpMessagingTemplate messaging;
    private final BuildInfoService buildInfo;

    /**
     * A single worker thread means queued update tasks run one after another. Daemon threads do
     * not keep the JVM alive at exit.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "system-update-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * A separate scheduler, so the delayed restart runs outside the update worker after runUpdate
     * has finished its cleanup.
     */
    private final ScheduledExecutorService restartExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "system-update-restart");
        t.setDaemon(true);
        return t;
    });
    /**
     * Holds the runId of the active update, or null when idle. Compare-and-set on this reference
     * is the only guard against concurrent runs.
     */
    private final AtomicReference<String> currentRunId = new AtomicReference<>();

    /**
     * shutdownNow interrupts a running update worker. Its waitFor then throws
     * InterruptedException, and the finally block still publishes a finished event with exit -1
     * and releases the slot. A pending restart is also cancelled.
     */
    @PreDestroy
    void shutdown() {
        updateExecutor.shutdownNow();
        restartExecutor.shutdownNow();
    }

    // -------------------------------------------------------------------------
    // Snapshot
    // -------------------------------------------------------------------------

    public SystemInfoResponse collect() {
        // Taken before the sub-collectors run, so the timestamp marks the start of collection.
        // Uptime is reported in milliseconds; 90 500 ms becomes 90 s, and the start instant is the
        // wall clock minus those 90.5 s.
        Instant now = Instant.now();
        return new SystemInfoResponse(
                collectOs(),
                collectCpu(),
                collectMemory(),
                collectDisks(),
                collectJvm(),
                ManagementFactory.getRuntimeMXBean().getUptime() / 1000L,
                Instant.ofEpochMilli(System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getUptime()),
                now,
                buildInfo.version(),
                buildInfo.commit()
        );
    }

    /**
     * A lighter sample than collect. It repeats the CPU, memory and disk arithmetic but reads no
     * OS identity, CPU model, swap total or heap limits.
     */
    public SystemMetrics collectMetrics() {
        OperatingSystemMXBean os = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        // Both loads are fractions from 0 to 1 when known. NaN is replaced by -1, so consumers see
        // one numeric marker for an unavailable value.
        double sysLoad = os.getCpuLoad();
        double procLoad = os.getProcessCpuLoad();
        SystemMetrics.CpuMetrics cpu = new SystemMetrics.CpuMetrics(
                os.getSystemLoadAverage(),
                Double.isNaN(sysLoad) ? -1d : sysLoad,
                Double.isNaN(procLoad) ? -1d : procLoad
        );

        long total = os.getTotalMemorySize();
        long free = os.getFreeMemorySize();
        // Used memory is total minus MemAvailable, not minus free, so reclaimable cache counts as
        // available. For example, 8 GiB total with 5 GiB available gives 3 GiB used and a ratio of
        // 0.375. The max clamps to 0 if available exceeds total, and the ratio falls to 0 when
        // total is 0.
        long available = readMemAvailable(free);
        long used = Math.max(0L, total - available);
        SystemMetrics.MemoryMetrics memory = new SystemMetrics.MemoryMetrics(
                used,
                free,
                available,
                os.getFreeSwapSpaceSize(),
                total > 0 ? ((double) used / total) : 0d
        );

        List<SystemMetrics.DiskMetrics> disks = new ArrayList<>();
        // Duplicate mount paths are dropped. Roots reporting a total of 0 are skipped, which also
        // keeps the ratio below from dividing by zero.
        Set<String> seen = new LinkedHashSet<>();
        for (File root : File.listRoots()) {
            String mount = root.getAbsolutePath();
            if (!seen.add(mount)) continue;
            long diskTotal = root.getTotalSpace();
            if (diskTotal <= 0L) continue;
            long diskFree = root.getFreeSpace();
            long diskUsable = root.getUsableSpace();
            // Used space is total minus free, so space reserved for other users counts as used.
            // Usable is what this process itself may still write.
            long diskUsed = diskTotal - diskFree;
            disks.add(new SystemMetrics.DiskMetrics(mount, diskUsed, diskFree, diskUsable, ((double) diskUsed / diskTotal)));
        }

        // Only current usage and the thread count are sampled here; heap max and committed sizes
        // appear only in collectJvm.
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        SystemMetrics.JvmMetrics jvm = new SystemMetrics.JvmMetrics(
                mem.getHeapMemoryUsage().getUsed(),
                mem.getNonHeapMemoryUsage().getUsed(),
                ManagementFactory.getThreadMXBean().getThreadCount()
        );

        return new SystemMetrics(
                cpu,
                memory,
                disks,
                jvm,
                ManagementFactory.getRuntimeMXBean().getUptime() / 1000L,
                Instant.now()
        );
    }

    // -------------------------------------------------------------------------
    // OS-Update
    // -------------------------------------------------------------------------

    /**
     * Startet ein Update im Hintergrund. Es wird nur eine Aktualisierung gleichzeitig durchgefuehrt.
     *
     * @return die runId, oder {@code null}, wenn bereits ein Update laeuft
     */
    public String startUpdate() {
        // The id is created before the slot check, so a single value serves as both the slot token
        // and the correlation id on every event.
        String runId = UUID.randomUUID().toString();
        // An atomic claim that succeeds only while no run is active. A losing caller gets null,
        // and nothing is published.
        if (!currentRunId.compareAndSet(null, runId)) {
            return null;
        }
        PackageManager pm = detectPackageManager();
        // With no package manager, the run fails at once. A failed event goes out under the fresh
        // id, the slot is released, and the id is still returned so the caller can match that
        // event.
        if (pm == null) {
            publishUpdate(SystemUpdateEvent.failed(runId,
                    "Kein unterstuetzter Paketmanager gefunden "
                    + "(pacman, apt, dnf, yum, zypper, apk, xbps, emerge)."));
            currentRunId.set(null);
            return runId;
        }
        // From here the worker owns the slot and releases it in runUpdate's finally block.
        updateExecutor.submit(() -> runUpdate(runId, pm));
        return runId;
    }

    /**
     * True from a successful claim until the run's finally block clears it, including while the
     * task is still queued.
     */
    public boolean isUpdateRunning() {
        return currentRunId.get() != null;
    }

    /**
     * Runs on the update worker. The exit code is -1 when the process could not start or the wait
     * was interrupted, -2 on timeout, and otherwise the process's own code.
     */
    private void runUpdate(String runId, PackageManager pm) {
        Instant start = Instant.now();
        List<String> command = buildCommandLine(pm);
        String cmdString = String.join(" ", command);

        publishUpdate(SystemUpdateEvent.started(runId, pm.id(), cmdString));
        log.info("System update gestartet (run={}, pm={}): {}", runId, pm.id(), cmdString);

        ProcessBuilder pb = new ProcessBuilder(command);
        // stdout and stderr stay separate so each forwarded line can be tagged with its origin.
        pb.redirectErrorStream(false);

        int exit = -1;
        try {
            Process process = pb.start();
            // Both pipes are drained on their own threads, so a full pipe buffer cannot stall the
            // child while this thread waits for it.
            Thread tOut = pumpStreamLive(runId, process.getInputStream(), false);
            Thread tErr = pumpStreamLive(runId, process.getErrorStream(), true);

            // After 15 minutes the child is killed, and clients get a stderr-type line explaining
            // the abort.
            boolean finished = process.waitFor(15, TimeUnit.MINUTES);
            if (!finished) {
                process.destroyForcibly();
                publishUpdate(SystemUpdateEvent.stderr(runId,
                        "Update abgebrochen: Timeout nach 15 Minuten."));
            }
            // Each pump gets up to two seconds to forward buffered lines before the finished
            // event. After that, any remaining pump keeps running as a daemon thread.
            tOut.join(2000);
            tErr.join(2000);

            // exitValue is read only once the process has finished, because it throws for a live
            // process.
            exit = finished ? process.exitValue() : -2;
        } catch (IOException e) {
            publishUpdate(SystemUpdateEvent.stderr(runId, "IOException: " + e.getMessage()));
            log.error("System update fehlgeschlagen (run={})", runId, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor can still see the interruption.
            Thread.currentThread().interrupt();
            publishUpdate(SystemUpdateEvent.stderr(runId, "InterruptedException: " + e.getMessage()));
        } finally {
            long duration = Duration.between(start, Instant.now()).toMillis();
            // Published on every path, including start failures and timeouts, so clients always
            // receive an end event.
            publishUpdate(SystemUpdateEvent.finished(runId, exit, duration));
            // Only a clean exit leads to restart handling; a timeout (-2) or failure does not.
            if (exit == 0) {
                announceSuccessfulUpdate(runId);
            }
            // Clears the slot only if it still holds this run's id.
            currentRunId.compareAndSet(runId, null);
            log.info("System update beendet (run={}, exit={}, dauer={}ms)", runId, exit, duration);
        }
    }

    /**
     * Any exception from the send is caught and only logged, so a broker failure cannot abort the
     * run or skip the finally block's cleanup.
     */
    private void publishUpdate(SystemUpdateEvent event) {
        try {
            messaging.convertAndSend(UPDATE_TOPIC,
                    AppEvent.of("system.update", event));
        } catch (Exception e) {
            // Publish darf den Update-Lauf nicht abbrechen
            log.warn("system.update publish failed: {}", e.getMessage());
        }
    }

    /**
     * If the unit is not active, or systemctl is missing, fails or hangs, clients are told to
     * restart manually. Otherwise the restarting notice goes out first and the restart follows 750
     * ms later on restartExecutor.
     */
    private void announceSuccessfulUpdate(String runId) {
        if (!isServiceActive("tresen.target")) {
            publishUpdateNotice(SystemUpdateNotice.restartRequired(
                    runId,
                    "Der automatische Neustart ist auf diesem System nicht verfuegbar."
            ));
            return;
        }

        publishUpdateNotice(SystemUpdateNotice.restarting(runId));
        restartExecutor.schedule(() -> restartTresenTarget(runId), 750, TimeUnit.MILLISECONDS);
    }

    /**
     * Same isolation as publishUpdate: a failed send is logged and never propagates.
     */
    private void publishUpdateNotice(SystemUpdateNotice notice) {
        try {
            messaging.convertAndSend(UPDATE_NOTICE_TOPIC,
                    AppEvent.of("system.update_notice", notice));
        } catch (Exception e) {
            log.warn("system.update_notice publish failed: {}", e.getMessage());
        }
    }

    /**
     * A timeout or a non-zero exit is turned into IllegalStateException and caught below with
     * other runtime exceptions. As a result, every failure ends in a restart-required notice.
     */
    private void restartTresenTarget(String runId) {
        try {
            Process process = new ProcessBuilder("systemctl", "restart", "tresen.target")
                    .redirectErrorStream(true)
                    .start();
            boolean finished = process.waitFor(30, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                throw new IllegalStateException("Zeitueberschreitung beim Neustart von tresen.target.");
            }

            // stderr was merged into this stream, so systemctl's error text becomes the exception
            // message. An empty output falls back to the exit code.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (process.exitValue() != 0) {
                throw new IllegalStateException(output.isBlank()
                        ? "systemctl lieferte Exit-Code " + process.exitValue() + "."
                        : output);
            }

            // Success is only logged, because the restarting notice was already sent before the
            // command ran.
            log.info("Tresen-Dienste nach Systemupdate neu gestartet (run={})", runId);
        } catch (IOException e) {
            notifyRestartRequired(runId, "Der automatische Neustart ist fehlgeschlagen.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            notifyRestartRequired(runId, "Der automatische Neustart wurde unterbrochen.");
        } catch (RuntimeException e) {
            log.error("Neustart von tresen.target nach Systemupdate fehlgeschlagen (run={}): {}",
                    runId, e.getMessage());
            notifyRestartRequired(runId, "Der automatische Neustart ist fehlgeschlagen.");
        }
    }

    private void notifyRestartRequired(String runId, String reason) {
        publishUpdateNotice(SystemUpdateNotice.restartRequired(runId, reason));
    }

    /**
     * With --quiet, systemctl reports only through its exit code, where 0 means active. A
     * 10-second timeout, an IOException (for example, no systemctl) or an interruption all count
     * as inactive.
     */
    private boolean isServiceActive(String service) {
        try {
            Process process = new ProcessBuilder("systemctl", "is-active", "--quiet", service).start();
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
            }
            return finished && process.exitValue() == 0;
        } catch (IOException e) {
            log.debug("systemd status konnte nicht gelesen werden: {}", e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // OS
    // -------------------------------------------------------------------------

    private SystemInfoResponse.OsInfo collectOs() {
        // May be an empty map when no os-release file is readable, in which case the distribution
        // fields below are null.
        Map<String, String> osRelease = readOsRelease();

        String hostname;
        try {
            // If the local host name cannot be resolved, the HOSTNAME environment variable is
            // used, then the literal "unknown".
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = System.getenv().getOrDefault("HOSTNAME", "unknown");
        }

        // The whole first line of /proc/version, or null where that file is missing or unreadable.
        String kernel = readFirstLineSafe(Path.of("/proc/version"));

        // The pretty name falls back to NAME when PRETTY_NAME is absent.
        return new SystemInfoResponse.OsInfo(
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                hostname,
                osRelease.get("ID"),
                osRelease.get("NAME"),
                osRelease.get("VERSION_ID"),
                osRelease.getOrDefault("PRETTY_NAME", osRelease.get("NAME")),
                kernel
        );
    }

    // -------------------------------------------------------------------------
    // CPU
    // -------------------------------------------------------------------------

    private SystemInfoResponse.CpuInfo collectCpu() {
        // The model is null without a readable /proc/cpuinfo or a "model name" line. Loads use the
        // same NaN-to-minus-one rule as collectMetrics.
        OperatingSystemMXBean os = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        String model = readCpuModel();
        double sysLoad = os.getCpuLoad();
        double procLoad = os.getProcessCpuLoad();

        return new SystemInfoResponse.CpuInfo(
                model,
                os.getAvailableProcessors(),
                os.getSystemLoadAverage(),
                Double.isNaN(sysLoad) ? -1d : sysLoad,
                Double.isNaN(procLoad) ? -1d : procLoad
        );
    }

    // -------------------------------------------------------------------------
    // Memory
    // -------------------------------------------------------------------------

    private SystemInfoResponse.MemoryInfo collectMemory() {
        // Same available-based arithmetic as collectMetrics, plus total swap.
        OperatingSystemMXBean os = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

        long total = os.getTotalMemorySize();
        long free = os.getFreeMemorySize();
        long available = readMemAvailable(free);
        long used = Math.max(0L, total - available);
        double pct = total > 0 ? ((double) used / total) : 0d;

        return new SystemInfoResponse.MemoryInfo(
                total,
                free,
                used,
                available,
                os.getTotalSwapSpaceSize(),
                os.getFreeSwapSpaceSize(),
                pct
        );
    }

    // -------------------------------------------------------------------------
    // Disks
    // -------------------------------------------------------------------------

    private List<SystemInfoResponse.DiskInfo> collectDisks() {
        // Same root scan and skip rules as collectMetrics. The mount path fills both the name and
        // mount fields.
        List<SystemInfoResponse.DiskInfo> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (File root : File.listRoots()) {
            String mount = root.getAbsolutePath();
            if (!seen.add(mount)) continue;
            long total = root.getTotalSpace();
            if (total <= 0L) continue;

            long free = root.getFreeSpace();
            long usable = root.getUsableSpace();
            long used = total - free;
            double pct = total > 0 ? ((double) used / total) : 0d;

            result.add(new SystemInfoResponse.DiskInfo(
                    mount,
                    mount,
                    total,
                    free,
                    usable,
                    used,
                    pct
            ));
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // JVM
    // -------------------------------------------------------------------------

    private SystemInfoResponse.JvmInfo collectJvm() {
        // Per MemoryUsage, heap.getMax is -1 when the JVM defines no maximum, and that value is
        // passed through unchanged.
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = mem.getHeapMemoryUsage();
        MemoryUsage nonHeap = mem.getNonHeapMemoryUsage();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();

        return new SystemInfoResponse.JvmInfo(
                System.getProperty("java.version"),
                System.getProperty("java.vendor"),
                heap.getUsed(),
                heap.getMax(),
                heap.getCommitted(),
                nonHeap.getUsed(),
                threads.getThreadCount()
        );
    }

    // -------------------------------------------------------------------------
    // Updater-Erkennung
    // -------------------------------------------------------------------------

    private record PackageManager(String id, String binary, List<String> command) {}

    /**
     * The list order is the detection priority, so a host with both apt-get and dnf on PATH uses
     * apt. The "&&" tokens are not arguments; they become shell operators once buildCommandLine
     * joins the list.
     */
    private static final List<PackageManager> PACKAGE_MANAGERS = List.of(
            new PackageManager("pacman",  "pacman",           List.of("pacman", "-Syu", "--noconfirm")),
            new PackageManager("apt",     "apt-get",          List.of("apt-get", "update", "&&", "apt-get", "upgrade", "-y")),
            new PackageManager("dnf",     "dnf",              List.of("dnf", "upgrade", "-y")),
            new PackageManager("yum",     "yum",              List.of("yum", "update", "-y")),
            new PackageManager("zypper",  "zypper",           List.of("zypper", "--non-interactive", "update")),
            new PackageManager("apk",     "apk",              List.of("apk", "update", "&&", "apk", "upgrade")),
            new PackageManager("xbps",    "xbps-install",     List.of("xbps-install", "-Suy")),
            new PackageManager("emerge",  "emerge",           List.of("emerge", "--sync", "&&", "emerge", "-uDN", "@world"))
    );

    /**
     * Returns the first entry whose binary is found, or null when none is.
     */
    private PackageManager detectPackageManager() {
        for (PackageManager pm : PACKAGE_MANAGERS) {
            if (isOnPath(pm.binary())) {
                return pm;
            }
        }
        return null;
    }

    /**
     * Checks each PATH entry for a regular, executable file with that exact name. A missing or
     * blank PATH means not found.
     */
    private boolean isOnPath(String binary) {
        String pathEnv = System.getenv("PATH");
        if (pathEnv == null || pathEnv.isBlank()) return false;
        for (String dir : pathEnv.split(File.pathSeparator)) {
            File f = new File(dir, binary);
            if (f.isFile() && f.canExecute()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Baut die eigentliche Kommandozeile: {@code /bin/sh -c '<cmd>'}. Ohne Root-Rechte wird
     * jedem Teilkommando {@code sudo -n} vorangestellt, sofern sudo verfuegbar ist.
     */
    private List<String> buildCommandLine(PackageManager pm) {
        // The process counts as root if the user.uid property is "0" or the user name is "root".
        boolean isRoot = "0".equals(System.getProperty("user.uid"))
                || "root".equals(System.getProperty("user.name"));
        // -n makes sudo fail rather than wait for a password. Without root and without sudo, there
        // is no prefix and the command runs with the current user's rights.
        String prefix = isRoot ? "" : (isOnPath("sudo") ? "sudo -n " : "");
        // Every chained step gets the prefix. For example, apt as non-root with sudo yields "sudo
        // -n apt-get update && sudo -n apt-get upgrade -y".
        String joined = prefix + String.join(" ", pm.command()).replace("&& ", "&& " + prefix);
        // Running through sh -c lets the shell interpret "&&", so a later step runs only if the
        // earlier one succeeded.
        return List.of("/bin/sh", "-c", joined);
    }

    /**
     * Pumpt stdout/stderr live zeilenweise an den WS-Topic. Blockiert mit IO-Reads, laeuft
     * deshalb in eigenem Thread.
     */
    private Thread pumpStreamLive(String runId, InputStream in, boolean isErr) {
        // Reads until end of stream, which comes when the child closes its end, and publishes each
        // line as its own event.
        Thread t = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    publishUpdate(isErr
                            ? SystemUpdateEvent.stderr(runId, line)
                            : SystemUpdateEvent.stdout(runId, line));
                }
            } catch (IOException ignored) {
                // Lesefehler beenden nur das Weiterleiten
            }
        }, "system-update-" + (isErr ? "err" : "out"));
        // A daemon thread, so a pump still blocked after the bounded join cannot keep the JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** /etc/os-release bzw. /usr/lib/os-release lesen — erste lesbare Datei, sonst leere Map. */
    private Map<String, String> readOsRelease() {
        // The first file read without error wins, and the loop breaks after it. On an IOException
        // the next candidate is tried, though keys already read stay in the map.
        Map<String, String> map = new HashMap<>();
        for (Path p : List.of(Path.of("/etc/os-release"), Path.of("/usr/lib/os-release"))) {
            if (!Files.isReadable(p)) continue;
            try (Stream<String> lines = Files.lines(p)) {
                lines.forEach(l -> {
                    int eq = l.indexOf('=');
                    // Lines without "=" or starting with "=" are skipped.
                    if (eq <= 0) return;
                    String key = l.substring(0, eq).trim();
                    String val = l.substring(eq + 1).trim();
                    // One pair of surrounding double quotes is removed, so NAME="Foo Linux"
                    // becomes Foo Linux. Single quotes are kept.
                    if (val.startsWith("\"") && val.endsWith("\"") && val.length() >= 2) {
                        val = val.substring(1, val.length() - 1);
                    }
                    map.put(key, val);
                });
            } catch (IOException ignored) {
                continue;
            }
            break;
        }
        return map;
    }

    /** CPU-Modell aus /proc/cpuinfo. */
    private String readCpuModel() {
        // Takes the first "model name" line, which on multi-core listings belongs to the first
        // processor. The value is the trimmed text after the first colon.
        Path p = Path.of("/proc/cpuinfo");
        if (!Files.isReadable(p)) return null;
        try (Stream<String> lines = Files.lines(p)) {
            return lines
                    .filter(l -> l.startsWith("model name"))
                    .findFirst()
                    .map(l -> l.substring(l.indexOf(':') + 1).trim())
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** MemAvailable aus /proc/meminfo (Bytes). Fallback auf OS-Free. */
    private long readMemAvailable(long fallback) {
        // MemAvailable is given in kB, so "MemAvailable:  2048 kB" yields 2048 × 1024 = 2 097 152
        // bytes. A missing, unparsable or unreadable entry returns the fallback free size.
        Path p = Path.of("/proc/meminfo");
        if (!Files.isReadable(p)) return fallback;
        try (Stream<String> lines = Files.lines(p)) {
            return lines
                    .filter(l -> l.startsWith("MemAvailable:"))
                    .findFirst()
                    .map(l -> {
                        String[] parts = l.split("\\s+");
                        if (parts.length >= 2) {
                            try {
                                return Long.parseLong(parts[1]) * 1024L;
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        return fallback;
                    })
                    .orElse(fallback);
        } catch (IOException e) {
            return fallback;
        }
    }

    /**
     * Returns null when the file is unreadable, empty or fails to read.
     */
    private String readFirstLineSafe(Path p) {
        if (!Files.isReadable(p)) return null;
        try (Stream<String> lines = Files.lines(p)) {
            return lines.findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
