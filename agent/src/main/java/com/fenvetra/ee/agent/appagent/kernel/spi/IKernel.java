/*
 * Core agent runtime: it reports its install and log directories, hands out the lifecycle and
 * config managers, and exposes Instrumentation; start reports failure through the checked
 * KernelStartException.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.exception.KernelStartException;

import java.lang.instrument.Instrumentation;

public interface IKernel {
    String getInstallDir();

    String getLogsDir();

    ILifeCycleManager getLifeCycleManager();

    IConfigManager getConfigManager();

    void start() throws KernelStartException;

    Instrumentation getInstrumentation();
}
