/*
 * Builds one process-wide IThreadManagementBeanProvider in the static initializer, which runs when
 * the class is first loaded. If constructing the ThreadMXBean wrapper throws any Exception, the
 * nested no-op provider is used instead, so once initialization completes
 * getThreadManagementBeanProvider returns a non-null object.
 */
package com.fenvetra.ee.agent.util.resource;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.BlockAndWaitTimeSettable;
import com.fenvetra.ee.util.spi.IThreadManagementBeanProvider;

public class ThreadManagementBeanProviderFactory {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ThreadManagementBeanProviderFactory");

    /**
     * Assigned only in the static block below.
     */
    private static IThreadManagementBeanProvider calc;

    public static IThreadManagementBeanProvider getThreadManagementBeanProvider() {
        return calc;
    }

    static {
        try {
            calc = new JavaAgentThreadMXBeanWrapper();
        } catch (Exception e) {
            logger.error("Error creating JavaAgentThreadMXBeanWrapper", e);
            calc = new NullThreadManagementBeanProvider();
        }
    }

    /**
     * No-op fallback. Every timing call still invokes the receiver with three zeros, so callers
     * get their values set. measureCPUTimeCaptureOverHeadAndDetermineIfToEnable returns false,
     * which keeps CPU monitoring off, and enabling contention monitoring does nothing.
     */
    private static class NullThreadManagementBeanProvider implements IThreadManagementBeanProvider {

        @Override
        public boolean measureCPUTimeCaptureOverHeadAndDetermineIfToEnable(int budgetInMillisFor1000Calls) {
            return false;
        }

        @Override
        public long getCpuTime() {
            return 0;
        }

        @Override
        public void setBlockAndWaitTime(BlockAndWaitTimeSettable receiver) {
            receiver.setBlockWaitAndCpuTimestamps(0, 0, 0);
        }

        @Override
        public void setBlockAndWaitTime(Thread ownerThread, BlockAndWaitTimeSettable receiver) {
            receiver.setBlockWaitAndCpuTimestamps(0, 0, 0);
        }

        @Override
        public void setBlockWaitAndCpuTime(Thread ownerThread, BlockAndWaitTimeSettable receiver) {
            receiver.setBlockWaitAndCpuTimestamps(0, 0, 0);
        }

        @Override
        public boolean isThreadContentionMonitoringEnabled() {
            return false;
        }

        @Override
        public void enableThreadContentionMonitoring(boolean value) {
        }

    }

}
