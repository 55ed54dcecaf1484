/*
 * Takes full thread dumps of this JVM by running jstack against its own process id, and writes
 * them out later from a background task. takeThreadDump finds the PID from the runtime MXBean
 * name, reads jstack's whole output, and queues it with its capture time. The task returned by
 * getThreadDumpTask empties that queue and hands each dump to writeThreadDumpToTempDir. Both paths
 * check the shared disabled flag, which hotEnable and hotDisable set, so a disabled handler
 * neither captures nor writes dumps.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Queue;

public class FullAsyncThreadDumpTaskHandler extends AAsyncThreadDumpTaskHandler {
    public static final int DEFAULT_UPPER_LIMIT = 500;

    private final IAgentAtomicBoolean disabled = new AgentAtomicBooleanImpl(false);
    /**
     * The bound is 500 samples under the WARN_IF_BOUND_EXCEEDED policy. takeThreadDump adds to
     * this queue and AttachedThreadDumpTask takes from it, so the two can run on different
     * threads.
     */
    private Queue<RealThreadDumpSample> threadDumps = new BoundedConcurrentLinkedQueue<RealThreadDumpSample>(DEFAULT_UPPER_LIMIT, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
    public static final int INVALID_PID = -1;

    public FullAsyncThreadDumpTaskHandler(ILogger logger, IConfigurationChannel configChannel, IAgentInstallManager installManager) {
        super(logger, configChannel, installManager);
    }

    @Override
    protected IAgentRunnable getThreadDumpTask() {
        return new AttachedThreadDumpTask();
    }

    /**
     * Runs jstack against this VM and queues the resulting dump.
     */
    @Override
    public void takeThreadDump() {
        if (disabled.get()) {
            return;
        }

        long pid;
        // getPid returns INVALID_PID when the MXBean name has no usable prefix before '@'.
        if ((pid = getPid()) == INVALID_PID) {
            logger.warn("Failed to get own PID, thread dump is not available");
            return;
        }

        Runtime rt = Runtime.getRuntime();
        try {
            String command = "jstack -l " + pid;
            Process process = rt.exec(command);
            // readLine blocks until jstack closes its output, so this call waits for the whole
            // dump.
            String threadDump = streamToString(process.getInputStream());

            // Empty output is taken as a failed run, so stderr is read only to explain the failure
            // and nothing is queued.
            if (threadDump.length() > 0) {
                threadDumps.offer(new RealThreadDumpSample(System.currentTimeMillis(), threadDump));
            } else {
                String errorMsg = streamToString(process.getErrorStream());
                logger.warn("'" + command + "' completed with " + errorMsg);
            }
        } catch (IOException e) {
            // Covers failures from exec and from reading either stream; no sample is queued.
            logger.error("Error taking a thread dump through jstack!", e);
        }
    }

    /**
     * Helper to convert an InputStream to a string
     * @param stream InputStream to convert
     * @return String with the contents of the stream
     * @throws IOException on failed IO
     */
    private String streamToString(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        // Every line gets '\n' re-appended, so a dump ends with '\n' whatever terminators jstack
        // used, and an empty stream gives "".
        while ((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }

    @Override
    public void hotEnable() {
        disabled.set(false);

    }

    @Override
    public void hotDisable() {
        disabled.set(true);
    }

    /**
     * Helper function to return PID of the VM.
     * @return long The process id of the process or -1 if couldn't parse
     */
    public static long getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is usually "pid@host", e.g. "12345@box" gives index 5 and PID 12345.
        // Checking index < 1 rejects both a missing '@' (-1) and an empty prefix (0).
        int index = name.indexOf('@');
        if (index < 1)
            return INVALID_PID;
        return Long.parseLong(name.substring(0, index));
    }

    private class AttachedThreadDumpTask implements IAgentRunnable {

        /**
         * Drains the queued thread dumps and writes each one to the temp dir.
         */
        @Override
        public void run() {
            if (disabled.get()) {
                return;
            }
            // isEmpty is checked before each poll, so the loop stops once the queue is empty.
            while (!threadDumps.isEmpty()) {
                RealThreadDumpSample sample = threadDumps.poll();
                writeThreadDumpToTempDir(sample.threadDump, sample.threadDumpTime);
            }
        }
    }

    /**
     * Pairs a dump's text with its capture time in epoch milliseconds.
     */
    private class RealThreadDumpSample {
        private final Long threadDumpTime;
        private final String threadDump;

        private RealThreadDumpSample(Long threadDumpTime, String threadDump) {
            this.threadDumpTime = threadDumpTime;
            this.threadDump = threadDump;
        }
    }

}
