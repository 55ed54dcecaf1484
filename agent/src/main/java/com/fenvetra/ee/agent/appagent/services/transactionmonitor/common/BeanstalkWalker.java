/*
 * Logs the calling thread's request stack and the entry point candidates that ClassIdentifier
 * finds in it, one numbered line per candidate that has a call type. A static counter limits how
 * many walks run before a flag blocks further ones. A task scheduled when the class is initialized
 * clears that flag every 60 seconds, and disable() cancels that task, leaving walks blocked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ClassIdentifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.thread.CurrentRequestThread;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

/**
 * Logs the entry point candidates found on the current request stack, at most
 * MAX_WALKS_PER_MIN times until the periodic reset re-enables it
 */
public class BeanstalkWalker
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BusinessTransactions");
    
    public static final String TYPE = "Type";
    public static final String CLASS_NAME = "Class Name";
    public static final String METHOD_NAME = "Method Name";
    public static final int MAX_WALKS_PER_MIN = 20;
    public static final int RESET_DELAY_MILLIS = 60 * 1000;
    
    /**
     * Counts walks since it was last zeroed; it is zeroed only when the limit trips, never by
     * Reset.
     */
    private static volatile int currentCounter = 0;
    
    //  set when the walk limit is reached or on disable, cleared again by Reset
    private static volatile boolean noMoreWalks = false;

    /**
     * Scheduled during class initialization, so the first reset comes 60 seconds after the class
     * loads and each later one 60 seconds after the previous run ends.
     */
    private static IAgentScheduledFuture future = AgentSchedulerManager.getAgentGlobalScheduler()
            .scheduleWithFixedDelay(new Reset(), RESET_DELAY_MILLIS, RESET_DELAY_MILLIS, AgentTimeUnit.MILLISECONDS);


    public static void walk()
    {
        if (noMoreWalks)
        {
            return;
        }
        
        incrementCounters();
    
        //  class identification is based on analysis of the current request stack
        
        Instrumentation instrumentation = TransactionMonitoringService.getTransactionMonitor().getBciEngine().getInstrumentation(); 
        
        StackTraceElement[] currentDump = ThreadUtil.getStackTrace(new CurrentRequestThread());
        
        Collection<StackElement> entryPointCandidates = ClassIdentifier.getEntryPointCandidates(instrumentation, currentDump);
        
        logger.info("#################################################################");
        logger.info("Logging request stack for Thread " + ThreadUtil.getName(Thread.currentThread()) + " >>\n\n" +
                    ThreadUtil.getStackSummaryForWalker(currentDump) +
                    "\n\n");
        
        // Numbers the logged candidates from 0, counting only those with a call type.
        int counter = 0;
        for (StackElement stackElement : entryPointCandidates)
        {
            //  skip stack elements with an unknown call type
            if (stackElement.getCallType() != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(counter++).append(".").append("\t");
                sb.append(EnumHelper.getName(stackElement.getCallType(), stackElement.getCallType())).append("\t");
                sb.append(stackElement.getClassName()).append("\t").append("\t");
                sb.append(stackElement.getMethodName());
    
                logger.info(sb.toString());
            }
        }        
        
        logger.info("\n\nEND request stack for Thread " + ThreadUtil.getName(Thread.currentThread()));
        logger.info("#################################################################\n\n");
    }

    private static void incrementCounters()
    {
        // Counting from zero, walks 1 to 20 leave the flag clear; the 21st raises the count to 21,
        // sets noMoreWalks and zeroes the count, yet that walk still logs because walk() checked
        // the flag before counting.
        currentCounter++;
        if (currentCounter > MAX_WALKS_PER_MIN)
        {
            noMoreWalks = true;
            currentCounter = 0;
        }
    }

    public static void disable()
    {
        if (future != null)
        {
            // cancel(false) does not interrupt a Reset already running; once cancelled, nothing
            // clears the flag again, so walks stay blocked. When future is null nothing changes.
            future.cancel(false);
            noMoreWalks = true;
        }
    }

    private static final class Reset implements IAgentRunnable
    {
        @Override
        public void run()
        {
            // Does not touch currentCounter, so walks resume counting from wherever it stands.
            noMoreWalks = false;
        }
    }
}
