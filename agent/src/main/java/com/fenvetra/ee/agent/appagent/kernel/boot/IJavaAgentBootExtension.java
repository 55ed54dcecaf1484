/*
 * Declares the boot-time contract for reaching the agent and its boot service provider, looking up
 * named services and the transaction monitor, and asking which Java version and startup phase the
 * process is in.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;

public interface IJavaAgentBootExtension
{
    public IJavaAgent getJavaAgent();

    public void setJavaAgent(IJavaAgent anAgent);

    public ITransactionMonitorBase getTransactionMonitor();

    public IBootServiceProvider getBootServiceProvider();

    public void setBootServiceProvider(IBootServiceProvider bootServiceProvider);

    /**
     * In the implementation shown here, this answers null until a boot service provider has been
     * set.
     */
    public Service getServiceForName(String serviceName);

    public boolean isJava8();

    public boolean isJava8orGreater();

    public boolean isJava9orGreater();

    public boolean isInPreMain();

    public boolean isRunningAtJVMInit();
}
