/*
 * Supplies thread dumps from the JVM's ThreadMXBean to the inherited dump-handling flow:
 * takeThreadDump captures every live thread, including locked monitors and ownable synchronizers,
 * and passes the result with its capture time to enqueue as a ThreadDumpSample. dumpThreadInfo
 * later prints such an array as a plain-text dump, one ThreadDumpFormatter block per thread.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.AFakeAsyncThreadDumpTaskHandler;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpSample;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ThreadMXBeanHandler extends AFakeAsyncThreadDumpTaskHandler {

    private final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    public ThreadMXBeanHandler(ILogger logger, IConfigurationChannel configChannel, IAgentInstallManager installManager) {
        super(logger, configChannel, installManager);
    }

    public ThreadMXBeanHandler(ILogger logger, IConfigurationChannel configChannel, IAgentInstallManager installManager, boolean boundSampleQueue) {
        super(logger, configChannel, installManager, boundSampleQueue);
    }

    @Override
    public void takeThreadDump() {
        // Both flags being true makes each ThreadInfo carry the monitors and synchronizers that
        // ThreadDumpFormatter prints; the JVM throws if it cannot supply them.
        ThreadInfo[] tinfo = threadMXBean.dumpAllThreads(true, true);
        enqueue(new ThreadDumpSample(System.currentTimeMillis(), tinfo));
    }

    @Override
    protected void dumpThreadInfo(ThreadInfo[] tinfos, PrintWriter pw) {
        // The timestamp is taken when printing, not at capture; the kk pattern gives hours 1 to
        // 24.
        pw.println(new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(new Date()));
        pw.println("Full thread dump " + System.getProperty("java.vm.name"));
        pw.println();
        for (ThreadInfo ti : tinfos) {
        	ThreadDumpFormatter f = new ThreadDumpFormatter(ti);
        	pw.println(f.getResult());
        }
    }

}
