/*
 * Describes the host. OS, locale and JVM fields are filled as the object is built, from system
 * properties with empty defaults. getPlatformProperties adds total RAM and logical processors.
 * Where /proc/cpuinfo is readable, it also adds the CPU name and the socket and core counts. Later
 * changes to the host are not seen.
 */
package org.galdevo.utils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.sun.management.OperatingSystemMXBean;

/*
 * The host's hardware, OS and JVM, as read at the call. No string is null.
 */
public class PlatformProperties {
    public long ramInMegabytes;
    public int hardwareThreads;
    public int coreCount;
    public int socketCount;
    public String cpuDesc;
    public String osArch = System.getProperty("os.arch", "");
    public String osVersion = System.getProperty("os.version", "");
    public String osName = System.getProperty("os.name", "");
    public String locale = Locale.getDefault().toString();
    public String javaVersion = System.getProperty("java.version", "");
    public String javaRuntime = System.getProperty("java.runtime.name", "") + " " + System.getProperty("java.runtime.version", "");
    public String javaVMInfo = System.getProperty("java.vm.name", "") + " " + System.getProperty("java.vm.info", "");

    public static PlatformProperties getPlatformProperties() {
        PlatformProperties pp = new PlatformProperties();
        // Total physical memory in bytes, truncated to whole megabytes: 17,179,869,184 bytes gives
        // 16384.
        pp.ramInMegabytes = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize() / (1024 * 1024);
        pp.hardwareThreads = Runtime.getRuntime().availableProcessors();

        // On Linux, /proc/cpuinfo names the CPU and tells its sockets and cores; where a key is
        // absent (as on Arm) or the file is missing, the JVM's figures stand in.
        Set<String> sockets = new HashSet<>();
        Set<String> cores = new HashSet<>();
        // The last physical id seen. Core ids are keyed to it, so a core id met before any
        // physical id gets the key ':' plus its id.
        String socket = "";
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
                // Splits on the first colon and drops the spaces and tabs around it: 'cpu cores\t:
                // 4' gives 'cpu cores' and '4'. Blank separator lines give one part and are
                // skipped.
                String[] kv = line.split("\\s*:\\s*", 2);
                if (kv.length < 2) {
                    continue;
                }
                // Only the first processor's model name is kept.
                if (kv[0].equals("model name") && pp.cpuDesc == null) {
                    pp.cpuDesc = kv[1];
                } else if (kv[0].equals("physical id")) {
                    socket = kv[1];
                    sockets.add(socket);
                } else if (kv[0].equals("core id")) {
                    // Socket and core together form the key, so equal core ids on two sockets
                    // count apart while thread siblings count once. For example, 2 sockets of 4
                    // cores with 2 threads each give 8 keys and 16 hardware threads.
                    cores.add(socket + ":" + kv[1]);
                }
            }
        } catch (IOException e) {}
        if (pp.cpuDesc == null) {
            pp.cpuDesc = pp.osArch;
        }
        // With no physical id found, the host counts as one socket.
        pp.socketCount = sockets.isEmpty() ? 1 : sockets.size();
        pp.coreCount = cores.isEmpty() ? pp.hardwareThreads : cores.size();
        return pp;
    }
}
