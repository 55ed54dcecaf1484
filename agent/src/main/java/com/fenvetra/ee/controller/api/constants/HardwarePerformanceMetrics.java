/*
 * Defines metric path names for host hardware figures as string constants. Each path joins the
 * HARDWARE_RESOURCES root, a category such as CPU, Memory, Network, Disks or System, and a metric
 * name, using the pipe character as the separator. Every value is built only from literals and
 * another constant, so Java treats each one as a compile-time constant and inlines it into the
 * classes that use it; those classes must be rebuilt whenever a value changes.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TypeScriptConstantClass;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TypeScriptConstantClass
public class HardwarePerformanceMetrics {

    /**
     * Root segment shared by every path below, so changing it renames all the metrics at once.
     */
    public static final String HARDWARE_RESOURCES = "Hardware Resources";

    public static final String CPU_PERCENT_IDLE = HARDWARE_RESOURCES + "|CPU|%Idle";
    public static final String CPU_PERCENT_BUSY = HARDWARE_RESOURCES + "|CPU|%Busy";
    public static final String CPU_PERCENT_STOLEN = HARDWARE_RESOURCES + "|CPU|%Stolen";
    /**
     * Unlike %Idle, %Busy and %Stolen, the User, System and IOWait paths have no percent sign in
     * their last segment, even though the constant names say PERCENT.
     */
    public static final String CPU_PERCENT_USER = HARDWARE_RESOURCES + "|CPU|User";
    public static final String CPU_PERCENT_SYSTEM = HARDWARE_RESOURCES + "|CPU|System";
    public static final String CPU_PERCENT_IOWAIT = HARDWARE_RESOURCES + "|CPU|IOWait";


    public static final String MEMORY_TOTAL_MB = HARDWARE_RESOURCES + "|Memory|Total (MB)";
    public static final String MEMORY_USED_MB = HARDWARE_RESOURCES + "|Memory|Used (MB)";
    public static final String MEMORY_FREE_MB = HARDWARE_RESOURCES + "|Memory|Free (MB)";
    public static final String MEMORY_USED_PERCENT = HARDWARE_RESOURCES + "|Memory|Used %";
    public static final String MEMORY_FREE_PERCENT = HARDWARE_RESOURCES + "|Memory|Free %";
    public static final String MEMORY_BUFFER_MB = HARDWARE_RESOURCES + "|Memory|Buffer (MB)";
    public static final String MEMORY_CACHE_MB = HARDWARE_RESOURCES + "|Memory|Cache (MB)";

    public static final String NETWORK_INCOMING_PACKETS_PER_SEC = HARDWARE_RESOURCES + "|Network|Incoming packets/sec";
    public static final String NETWORK_INCOMING_KB_PER_SEC = HARDWARE_RESOURCES + "|Network|Incoming KB/sec";
    /**
     * The plain count and the per-minute rate of incoming errors are distinct paths, and the
     * outgoing pair further down is split the same way.
     */
    public static final String NETWORK_INCOMING_ERRORS = HARDWARE_RESOURCES + "|Network|Incoming Errors";
    public static final String NETWORK_INCOMING_ERRORS_PER_MIN = HARDWARE_RESOURCES + "|Network|Incoming Errors/min";
    public static final String NETWORK_OUTGOING_PACKETS_PER_SEC = HARDWARE_RESOURCES + "|Network|Outgoing packets/sec";
    public static final String NETWORK_OUTGOING_KB_PER_SEC = HARDWARE_RESOURCES + "|Network|Outgoing KB/sec";
    /**
     * These four paths carry no per-second suffix and are distinct from the per-second rate paths
     * above, even though they share the Network category.
     */
    public static final String NETWORK_INCOMING_KB = HARDWARE_RESOURCES + "|Network|Incoming KB";
    public static final String NETWORK_OUTGOING_KB = HARDWARE_RESOURCES + "|Network|Outgoing KB";
    public static final String NETWORK_OUTGOING_PACKETS = HARDWARE_RESOURCES + "|Network|Outgoing packets";
    public static final String NETWORK_INCOMING_PACKETS = HARDWARE_RESOURCES + "|Network|Incoming packets";
    public static final String NETWORK_OUTGOING_ERRORS= HARDWARE_RESOURCES + "|Network|Outgoing Errors";
    public static final String NETWORK_OUTGOING_ERRORS_PER_MIN = HARDWARE_RESOURCES + "|Network|Outgoing Errors/min";

    public static final String DISKS_READS_PER_SEC = HARDWARE_RESOURCES + "|Disks|Reads/sec";
    public static final String DISKS_READS_KB_PER_SEC = HARDWARE_RESOURCES + "|Disks|KB read/sec";
    public static final String DISKS_WRITES_PER_SEC =  HARDWARE_RESOURCES + "|Disks|Writes/sec";
    public static final String DISKS_WRITES_KB_PER_SEC =  HARDWARE_RESOURCES + "|Disks|KB written/sec";

    /**
     * The last path segment is RQ, not the words used in the constant name.
     */
    public static final String SYSTEM_RUN_QUEUE_DEPTH =  HARDWARE_RESOURCES + "|System|RQ";
}
