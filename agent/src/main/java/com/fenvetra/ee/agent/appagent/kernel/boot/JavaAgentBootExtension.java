/*
 * Holds the process-wide boot extension as a lazily created singleton, keeping the agent, the boot
 * service provider and a logging directory in volatile fields so other threads see updates. Calls
 * that need the provider (transaction monitor, service lookup, pre-main and JVM-init checks)
 * answer null or false until setBootServiceProvider has run. Version checks go straight to
 * JavaVersionUtil. setInstance can swap in any implementation of the interface, and isInitialized
 * then reports false unless the new instance is this class.
 */
package com.fenvetra.ee.agent.appagent.kernel.boot;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class JavaAgentBootExtension implements IJavaAgentBootExtension, DoNotObfuscate
{
    private ILogger logger;

    private static volatile IJavaAgentBootExtension instance;

    private volatile IJavaAgent javaAgent;

    private volatile IBootServiceProvider bootServiceProvider;

    private volatile File loggingDirectory;

    /**
     * Double-checked lazy creation: the unsynchronized null check keeps the common path lock-free,
     * and the volatile field makes an instance built under the lock visible to other threads.
     */
    public static IJavaAgentBootExtension getInstance()
    {
        if (instance == null)
        {
            getInstanceSync();
        }
        return instance;
    }
    /**
     * Checks again under the class lock, so two threads that both pass the first check still
     * create only one instance.
     */
    private static synchronized IJavaAgentBootExtension getInstanceSync()
    {
        if (instance == null)
        {
            instance = new JavaAgentBootExtension();
        }
        return instance;
    }

    /**
     * Uses the same class lock as getInstanceSync, so a replacement and a concurrent lazy creation
     * cannot interleave; passing null makes the next getInstance build a fresh default.
     */
    public static synchronized void setInstance(IJavaAgentBootExtension aInstance)
    {
        instance = aInstance;
    }

    public IJavaAgent getJavaAgent()
    {
        return javaAgent;
    }

    public void setJavaAgent(IJavaAgent anAgent)
    {
        javaAgent = anAgent;
    }

    /**
     * Opens log4j.dtd inside loggingDirectory, which nothing in this class assigns; with a null
     * directory, java.io.File resolves the name against the working directory. The caller owns the
     * returned stream and must close it, and any failure yields null.
     */
    public InputStream getDTDInputStream()
    {
        File dtdFile = new File(loggingDirectory, "log4j.dtd");
        try
        {
            return new FileInputStream(dtdFile);
        }
        catch(Exception e)
        {
            // logger is never assigned here, so the failure is only logged when it has been set
            // elsewhere.
            if (logger != null)
            {
                logger.error(String.format("Unable to provide InputStream for DTD file %s %s", dtdFile, e), e);
            }
            return null;
        }
    }

    public ITransactionMonitorBase getTransactionMonitor()
    {
        return bootServiceProvider != null ? bootServiceProvider.getTransactionMonitor() : null;
    }

    public IBootServiceProvider getBootServiceProvider()
    {
        return bootServiceProvider;
    }

    public void setBootServiceProvider(IBootServiceProvider bootServiceProvider)
    {
        this.bootServiceProvider = bootServiceProvider;
    }

    public Service getServiceForName(String serviceName)
    {
        return bootServiceProvider != null ? bootServiceProvider.getServiceForName(serviceName) : null;
    }

    public boolean isJava9orGreater()
    {
        return JavaVersionUtil.isJava9orHigher();
    }

    public boolean isJava8()
    {
        return JavaVersionUtil.isJava8();
    }

    public boolean isJava8orGreater()
    {
        return JavaVersionUtil.isJava8orHigher();
    }

    /**
     * True only when the current singleton is this class, its agent is set, and that agent reports
     * itself initialized; a missing agent or a replaced instance of another type gives false.
     */
    static public boolean isInitialized()
    {
        boolean bReturn = false;

        if (instance instanceof JavaAgentBootExtension)
        {
            JavaAgentBootExtension javaAgentBootExtension = (JavaAgentBootExtension)instance;

            bReturn = (javaAgentBootExtension.javaAgent != null  &&
                            javaAgentBootExtension.javaAgent.isInitializedInstance());
        }

        return bReturn;
    }

    public boolean isInPreMain()
    {
        return bootServiceProvider != null ? bootServiceProvider.isInPreMain() : false;
    }

    public boolean isRunningAtJVMInit()
    {
        return bootServiceProvider != null ? bootServiceProvider.isRunningAtJVMInit() : false;
    }
}
