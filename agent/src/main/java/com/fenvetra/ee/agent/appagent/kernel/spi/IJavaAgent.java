/*
 * Agent entry object that owns the kernel, exposes the JVM Instrumentation handle, and inherits
 * shutdown from IKernelHost.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

public interface IJavaAgent extends IKernelHost {
    public IKernel getKernel();

    public boolean isDeadlockProneJVM();

    public boolean isInitializedInstance();

    public Instrumentation getInstrumentation();
}
