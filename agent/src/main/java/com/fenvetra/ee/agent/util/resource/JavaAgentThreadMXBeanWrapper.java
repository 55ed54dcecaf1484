/*
 * Supplies per-thread CPU, blocked and waited times from a ThreadMXBean through the
 * IThreadManagementBeanProvider interface. The constructor reads the dev-mode flag from the
 * transaction monitor and, if it is set, saves the bean's contention-monitoring and CPU-time
 * settings and forces both on. It then probes once whether thread info may be read, and registers
 * itself as a dev-mode listener. Later Boolean notifications reach setDevMode through update,
 * which either saves and forces the settings again or writes the saved values back. While dev mode
 * holds, enableThreadContentionMonitoring only updates the saved value, so the request takes
 * effect when dev mode ends.
 */
package com.fenvetra.ee.agent.util.resource;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.spi.BlockAndWaitTimeSettable;
import com.fenvetra.ee.util.spi.IThreadManagementBeanProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Observable;
import java.util.Observer;

/**
 * A wrapper around {@link ThreadMXBean}
 */
public class JavaAgentThreadMXBeanWrapper implements IThreadManagementBeanProvider, Observer {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JavaAgentThreadMXBeanWrapper");

    /**
     * Divisor that turns the nanoseconds from getThreadCpuTime into milliseconds by integer
     * division; for example 2,500,000 ns becomes 2 ms.
     */
    private static final int NUMBER_OF_NANOSECONDS_IN_MILLISECONDS = 1000000;
    private final java.lang.management.ThreadMXBean bean;
    private final ITransactionMonitor txMonitor;
    /**
     * true iff this JVM can get MBean thread info -- not guaranteed for security reasons.
     */
    private final boolean jvmSupportsMBeanThreadInfo;
    /**
     * Not final because setDevMode rewrites it; enableThreadContentionMonitoring reads it to
     * choose between saving a request and applying it to the bean.
     */
    private boolean isDevMode;

    /**
     * Contention-monitoring value that restoreConstraints writes back; it is filled by
     * removeConstraints and by enableThreadContentionMonitoring calls made during dev mode.
     */
    private volatile boolean saveThreadMonitoringContentionEnabled;

    /**
     * CPU-time setting found by removeConstraints, written back to the bean by restoreConstraints.
     */
    private volatile boolean saveThreadCpuTimeEnabled;

    public JavaAgentThreadMXBeanWrapper() {
        // Uses the platform ThreadMXBean and the transaction monitor held by
        // TransactionMonitoringService.
        this(ManagementFactory.getThreadMXBean(), TransactionMonitoringService.getTransactionMonitor());
    }

    @VisibleForTesting
    protected JavaAgentThreadMXBeanWrapper(ThreadMXBean bean, ITransactionMonitor txMonitor) {
        this.bean = bean;
        this.txMonitor = txMonitor;
        this.isDevMode = txMonitor.isDevMode();

        // Runs before the probe, so the saved fields hold the bean's settings from before dev
        // mode.
        if (isDevMode) {
            removeConstraints();
        }

        // Computed once; because the field is final, a permission change after construction is not
        // picked up.
        this.jvmSupportsMBeanThreadInfo = checkJvmSupportsMBeanThreadInfo();
        // Registration comes last, so a dev-mode callback can only arrive after the bean, monitor
        // and probe result are set.
        txMonitor.registerDevModeListener(this);
    }

    /**
     * Three warm-up calls run untimed, then 1000 getCpuTime calls are timed with ClockUtils and
     * the elapsed difference is compared directly with the budget. The comparison is strict: with
     * a budget of 50, an elapsed 50 keeps CPU monitoring on and 51 returns false.
     */
    @Override
    public boolean measureCPUTimeCaptureOverHeadAndDetermineIfToEnable(int budgetInMillisFor1000Calls) {
        getCpuTime();
        getCpuTime();
        getCpuTime();

        long start = ClockUtils.getCurrentTime();
        int nCalls = 1000;
        for (int i = 0 ; i<nCalls ; i++) {
            getCpuTime();
        }
        long timeToCalcCPUTime = ClockUtils.getCurrentTime() - start;


        if (timeToCalcCPUTime > budgetInMillisFor1000Calls) {
            logger.info("Disabling BT CPU Monitoring. Time taken to calculate Thread CPU Time for [" + nCalls + "] iterations " +
                    "is [" + timeToCalcCPUTime + " ms] which is greater than the allowed budget of [" +
                    budgetInMillisFor1000Calls + " ms].");
            return false;
        }

        logger.info("BT CPU Monitoring will stay enabled. Time taken to calculate Thread CPU Time for [" + nCalls + "] iterations " +
                "is [" + timeToCalcCPUTime + " ms] which is within the allowed budget of [" + budgetInMillisFor1000Calls + " ms]");

        return true;

    }

    /**
     * Returning the nanoseconds for current thread, can return 0 if not supported
     *
     */
    @Override
    public long getCpuTime() {

        // Yields 0 when the JVM cannot measure the current thread's CPU time; otherwise
        // nanoseconds, unlike the millisecond value that setBlockWaitAndCpuTime passes on.
        final long lReturn = bean.isCurrentThreadCpuTimeSupported() ? bean.getCurrentThreadCpuTime() : 0;
        logger.debugParams("Current CPU time for this thread is {} nano-seconds", new Object[]{lReturn});
        return lReturn;
    }

    @Override
    public void setBlockAndWaitTime(BlockAndWaitTimeSettable receiver) {
        // Targets the calling thread.
        setBlockAndWaitTime(Thread.currentThread(), receiver);
    }

    /**
     * See {@link IThreadManagementBeanProvider#setBlockAndWaitTime(Thread, BlockAndWaitTimeSettable)} for details.
     */
    @Override
    public void setBlockAndWaitTime(Thread ownerThread, BlockAndWaitTimeSettable receiver) {
        // needCpuTime is false, so the receiver gets 0 for CPU time.
        setBlockAndWaitTime(ownerThread.getId(), receiver, false);
    }

    @Override
    public void setBlockWaitAndCpuTime(Thread ownerThread, BlockAndWaitTimeSettable receiver) {
        // Same private path as setBlockAndWaitTime, but it also reads the thread's CPU time.
        setBlockAndWaitTime(ownerThread.getId(), receiver, true);
    }

    /**
     * Determines if this JVM supports the MBean thread info, which requires a security permission to view the
     * thread information.
     */
    private boolean checkJvmSupportsMBeanThreadInfo() {
        // Only a SecurityException marks thread info as unavailable. Any other exception
        // propagates out of the constructor, and ThreadManagementBeanProviderFactory then falls
        // back to its no-op provider.
        try {
            bean.getThreadInfo(Thread.currentThread().getId());
            // If the result is null, that just means that the thread we asked for was not there, which is not what we
            // are testing.
            return true;
        } catch (SecurityException e) {
            logger.info("This JVM does not have permission to get thread info " + e);
            return false;
        }
    }

    /**
     * Each value starts at 0, and the receiver is called exactly once, even when nothing could be
     * read. getThreadCpuTime gives -1 when CPU timing is disabled or the thread is not alive, and
     * -1 / 1,000,000 truncates to 0.
     */
    private void setBlockAndWaitTime(long threadID, BlockAndWaitTimeSettable receiver, boolean needCpuTime) {
        long blockTimestamp = 0;
        long waitTimestamp = 0;
        long cpuTimestamp = 0;

        if (needCpuTime){
            cpuTimestamp = bean.getThreadCpuTime(threadID)/ NUMBER_OF_NANOSECONDS_IN_MILLISECONDS;
        }
        if (jvmSupportsMBeanThreadInfo) {
            ThreadInfo info = bean.getThreadInfo(threadID);
            // A null means the thread no longer exists, so blocked and waited stay 0. When
            // contention monitoring is off, ThreadInfo reports -1 for both, and that -1 is passed
            // on unchanged.
            if (info != null) {
                blockTimestamp = info.getBlockedTime();
                waitTimestamp = info.getWaitedTime();
            }
        }

        receiver.setBlockWaitAndCpuTimestamps(blockTimestamp, waitTimestamp, cpuTimestamp);
    }

    @Override
    public boolean isThreadContentionMonitoringEnabled() {
        return bean.isThreadContentionMonitoringEnabled();
    }

    /**
     * {@inheritDoc}
     *
     * @param value required value for option which turns on thread contention monitoring
     */
    @Override
    public void enableThreadContentionMonitoring(boolean value) {

        // In dev mode the bean stays forced on; the request is kept for restoreConstraints.
        if (isDevMode) {
            saveThreadMonitoringContentionEnabled = value;
        } else {
            bean.setThreadContentionMonitoringEnabled(value);
        }


    }

    /**
     * Synchronized so that two concurrent dev-mode changes cannot interleave their save and
     * restore steps.
     */
    public synchronized void setDevMode(boolean isDevMode) {
        this.isDevMode = isDevMode;
        logger.info("Dev mode set to " + isDevMode);
        if (isDevMode) {
            removeConstraints();
        } else {
            restoreConstraints();
        }
    }

    private void removeConstraints() {
        // The current settings are saved before being forced on, so that restoreConstraints can
        // return to them. If the JVM does not support these settings, the bean's setters throw
        // UnsupportedOperationException.
        saveThreadMonitoringContentionEnabled = isThreadContentionMonitoringEnabled();
        bean.setThreadContentionMonitoringEnabled(true);


        saveThreadCpuTimeEnabled = bean.isThreadCpuTimeEnabled();
        bean.setThreadCpuTimeEnabled(true);
    }

    private void restoreConstraints() {
        bean.setThreadContentionMonitoringEnabled(saveThreadMonitoringContentionEnabled);
        bean.setThreadCpuTimeEnabled(saveThreadCpuTimeEnabled);
    }

    @Override
    @Deprecated
    public void update(Observable o, Object arg) {
        // Any argument that is not a Boolean is ignored.
        if (arg instanceof Boolean) {
            setDevMode((Boolean) arg);
        }
    }
}
