/*
 * Whatever hosts a kernel can be asked to shut down through this one method.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

public interface IKernelHost {
    public void shutdown();
}
