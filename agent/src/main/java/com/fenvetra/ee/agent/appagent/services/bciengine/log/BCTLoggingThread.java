/*
 * Runs a background thread that writes queued batches of entries to a shared logger, and reports
 * classes whose entries were dropped. It polls the queue, resetting an idle counter on each batch.
 * Once an agent scheduler has been supplied and the thread has been idle long enough, it stops and
 * the scheduler repeats the same non-blocking drain every second. Without a scheduler, the
 * dedicated thread keeps running.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.log;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class BCTLoggingThread extends Thread {
    private final static String FLUSHING_THREAD_NAME = "AD Deferred BCI Logger";

    /**
     * Seconds per blocking poll; each poll that finds nothing adds this amount to idleTime.
     */
    private final static int POLL_TIMEOUT = 10;
    /**
     * In seconds, so 300 / 10 gives 30 empty polls in a row before handing over.
     */
    private final static int MAX_IDLE_TIME_BEFORE_THREAD_TERMINATION = 300;
    private final static int SCHEDULED_TASK_INTERVAL = 1;

    private final Queue<String> underservedClasses;
    private final BlockingQueue<Envelope> pendingLog;
    private final IADLogger logger;

    private int idleTime;
    // set through setAgentScheduler if available
    private static IAgentScheduledThreadPoolExecutor agentScheduler;

    BCTLoggingThread(BlockingQueue<Envelope> pendingLog, Queue<String> underservedClasses, IADLogger logger) {
        super(FLUSHING_THREAD_NAME);
        this.pendingLog = pendingLog;
        this.underservedClasses = underservedClasses;
        this.logger = logger;
    }

    static void setAgentScheduler(IAgentScheduledThreadPoolExecutor scheduler) {
        agentScheduler = scheduler;
    }

    @Override
    public void run() {
        final IAgentRunnable drainingTask = createDrainingTask();
        try {
            serveApplicationStartup(drainingTask);
            // hand the draining over to the agent scheduler
            logger.info("Shutting down the dedicated BCTLogger thread");
            // Each run starts one second after the previous run finishes, with a one-second
            // initial delay; run then returns and the dedicated thread ends.
            agentScheduler.scheduleWithFixedDelay(drainingTask, 1, 1, AgentTimeUnit.SECONDS);
        } catch(Throwable t) {
            // Any failure, including one in the handover, ends the thread and is logged as fatal.
            logger.fatal(FLUSHING_THREAD_NAME + " is dying", t);
        }
    }

    IAgentRunnable createDrainingTask() {
        return new DrainingTask();
    }

    private void serveApplicationStartup(IAgentRunnable drainingTask) {
        boolean keepThreadAlive = true;
        // Each round first drains everything already queued without waiting, then blocks for up to
        // one poll timeout waiting for the next batch.
        while(keepThreadAlive) {
            drainingTask.run();
            try {
                Envelope env;
                if((env=pendingLog.poll(POLL_TIMEOUT, TimeUnit.SECONDS))!=null) {
                    idleTime=0;
                    drainEnvelope(env);
                } else {
                    idleTime+=POLL_TIMEOUT;
                    // Stopping needs both a scheduler and enough idle time; otherwise the loop
                    // never exits.
                    if(agentScheduler!=null && idleTime>=MAX_IDLE_TIME_BEFORE_THREAD_TERMINATION) {
                        keepThreadAlive = false;
                    }
                }
            } catch (InterruptedException e) {
                // eat it
            }
        }
    }

    /**
     * Empties both queues without blocking, so it can run as a short periodic task.
     */
    private class DrainingTask implements IAgentRunnable {
        public void run() {
            Envelope env;
            while((env=pendingLog.poll())!=null) {
                BCTLoggingThread.this.drainEnvelope(env);
            }

            String className;
            while((className=underservedClasses.poll())!=null) {
                BCTLoggingThread.this.whineAbout(className);
            }
        }
    }

    private void whineAbout(String className) {
        // Compares by identity against the sentinel instance, so a real class name that happens to
        // be equal still counts as a class.
        if(className!=DeferredBCTLogger.NO_CLASS_NAME)
            logger.info(("OOPS, unable to log any details on transforming "+className));
        else
            logger.info("OOPS, dropping log entries because of agent overload");
    }

    private void drainEnvelope(Envelope env) {
        final Thread thread = Thread.currentThread();
        final String threadTrueName = thread.getName();
        // Renames the writing thread to '~' plus the reporting thread's name while it logs this
        // batch, then restores the name afterwards.
        thread.setName('~'+env.getReportingThreadName());
        for(DeferredLogEntry entry: env.entries) {
            if(entry.exception==null)
                logger.log(entry.level, entry.message);
            else
                logger.log(entry.level, entry.message, entry.exception);
        }
        thread.setName(threadTrueName);
    }
}
