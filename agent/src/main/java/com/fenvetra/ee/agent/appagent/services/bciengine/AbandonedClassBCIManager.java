/*
 * Holds classes that could not be instrumented when loaded and retries them later on a scheduler.
 * abandonClass queues each class with its original bytes and, if no run is pending, schedules this
 * object as a one-shot task after SCHEDULE_FUTURE_IN_SECONDS. run drains the queue, obtains the
 * loaded Class through its loader or the bootstrap lookup, and passes the bytes to the engine's
 * transformer, requeuing ClassNotFoundException cases up to MAX_ATTEMPTS times. The future field,
 * guarded by this object's monitor, marks whether a run is pending. Names of classes for which the
 * transformer returned bytes are reported together in one error event.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AbandonedClassBCIManager implements IAbandonedClassBCIManager {
    /**
     * Pairs a class's info with its original bytes; numAttempts counts ClassNotFoundException
     * failures and is changed only inside run.
     */
    private static class AbandonedClassQueueElement {
        private final BasicClassInfo basicClassInfo;
        private final byte[] classBytes;
        private int numAttempts;
        
        AbandonedClassQueueElement(BasicClassInfo basicClassInfo, byte[] classBytes) {
            this.basicClassInfo = basicClassInfo;
            this.classBytes = classBytes;
        }

        BasicClassInfo getBasicClassInfo() {
            return basicClassInfo;
        }
        
        byte[] getClassBytes() {
            return classBytes;
        }
    }
    
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AbandonedClassBCIManager");
    private final static int MAX_ATTEMPTS = 5;
    private final BCIEngineService bciEngine;
    private final BlockingQueue<AbandonedClassQueueElement> queueOfAbandonedClasses;
    private final IAgentScheduledExecutorService scheduler;
    private final IAgentEventDataHandler agentEventHandler;
    private IAgentScheduledFuture future;
    // after how many seconds do we check for abandoned classes to BCI
    private static long SCHEDULE_FUTURE_IN_SECONDS = 300L;
    /**
     * Only schedule() calls made afterwards use the new delay, and a run that is already scheduled
     * keeps its old delay.
     */
    public static void resetSchedule(long newSchedule){SCHEDULE_FUTURE_IN_SECONDS = newSchedule;}

    
    AbandonedClassBCIManager(BCIEngineService bciEngine, IAgentScheduledExecutorService scheduler, IAgentEventDataHandler agentEventHandler) {
        this.bciEngine = bciEngine;
        this.scheduler = scheduler;
        this.agentEventHandler = agentEventHandler;
        this.queueOfAbandonedClasses = new LinkedBlockingQueue<AbandonedClassQueueElement>();
    }    
    
    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.IAbandonedClassBCIManager#abandonClass(com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo, byte[])
     */
    @Override
    public void abandonClass(BasicClassInfo basicClassInfo, byte[] originalClassBytes) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Class \"%s\" abandoned - could not be BCId", basicClassInfo.getClassName()));
        }
        
        // The offer always succeeds on this unbounded queue. Because it happens before the locked
        // check, a run that is under way either drains this element or sees a non-empty queue when
        // it decides whether to reschedule, so the element is not stranded.
        queueOfAbandonedClasses.offer(new AbandonedClassQueueElement(basicClassInfo, originalClassBytes));

        synchronized (this) {
        	// note that this is voluntarily not checking for cancelled future.
        	// cancellation could only take place if this runnable would have been called.
        	// and if this runnable was called and abandonedClasses were added after the ones in the list,
        	// we rather have this task re-scheduled than lose the new one forever
        	// we can safely not check for cancelled task here
        	
	        if (queueOfAbandonedClasses.size() > 0 && future ==  null) {
            	// only schedule if not already done so
        		schedule();
	        }
        }
    }
    
    /**
     * Overwrites future with the new handle; both callers hold the lock, so at most one pending
     * run is recorded.
     */
    public synchronized void schedule() {
        future = scheduler.schedule(this, SCHEDULE_FUTURE_IN_SECONDS, AgentTimeUnit.SECONDS);
    }
    
    
    /*
     * Called by Scheduler as per the above call to schedule()
     */
    @Override
    public void run() {
        List<AbandonedClassQueueElement> listOfElementsToProcess = new LinkedList<AbandonedClassQueueElement>();
        // Moves every element queued so far into a local list; elements that arrive during
        // processing wait in the queue for the next run.
        queueOfAbandonedClasses.drainTo(listOfElementsToProcess);

        ClassFileTransformer transformer = bciEngine.getClassFileTransformer();
        
        List<String> listOfClassesThatShouldHaveBeenTransformed = new ArrayList<String>();

        // use a separate list so that we don't affect queueOfAbandonedClasses while processing
        List<AbandonedClassQueueElement> retryList = new LinkedList<AbandonedClassQueueElement>();
        
        for (AbandonedClassQueueElement nextElement : listOfElementsToProcess) {
            BasicClassInfo basicClassInfo = nextElement.getBasicClassInfo();
            byte[] classBytes = nextElement.getClassBytes();
            
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Class \"%s\" being processed by AbandonedClassBCIManager", basicClassInfo.getClassName()));
            }
            ClassLoader classLoader = basicClassInfo.getLoader();

            try {
                Class<?> alreadyLoadedClass;

                // Internal names use slashes, so "a/b/C" becomes "a.b.C" for loadClass and for the
                // report, while transform still receives the slash form.
                String className = basicClassInfo.getClassName().replace('/', '.');
                // the BasicClassInfo classLoader may be the Bootstrap Class Loader, represented by null
                if (classLoader != null) {
                   // Returns the class if this loader has it, or loads it; failure raises
                   // ClassNotFoundException and leads to a retry.
                   alreadyLoadedClass = classLoader.loadClass(className);
                }
                else {
                    alreadyLoadedClass = bciEngine.getBootstrapClassManager().getBootstrapClassIfLoaded(className);
                }
                
                // Transforms the original bytes against the already loaded class. A non-null
                // result only marks the class for the report, and the returned bytes are not used
                // further here.
                byte[] bcidClass = transformer.transform(classLoader, basicClassInfo.getClassName(), alreadyLoadedClass, alreadyLoadedClass.getProtectionDomain(), classBytes);

                if (bcidClass != null) {
                    listOfClassesThatShouldHaveBeenTransformed.add(className);
                }
            }
            catch (ClassNotFoundException e) {
                String message = String.format("%s caught trying to analyze abandoned class %s and max attempts reached",e, basicClassInfo.getClassName());
                // With MAX_ATTEMPTS of 5, failures one to four requeue the element, and the fifth
                // drops it and logs at debug, or at warn when debug is off.
                nextElement.numAttempts++;
                if(nextElement.numAttempts < MAX_ATTEMPTS) {
                	retryList.add(nextElement);
	                if (logger.isDebugEnabled()) {
	                	logger.debug(message, e);
	                }
                }
                else {
                	if(logger.isDebugEnabled()) {
                		logger.debug(message, e);
                	}
                	else {
                		logger.warn(message);
                	}
                }
            }
            catch (IllegalClassFormatException cfe) {
                // A format error is logged and the element is dropped with no retry.
                logger.error(String.format("%s caught trying to analyze abandoned class %s",cfe, basicClassInfo.getClassName()), cfe);
            }
        }
        
        // Requeued elements wait the full schedule delay before their next attempt.
        queueOfAbandonedClasses.addAll(retryList);
        
        synchronized(this) {
        	// Rescheduling whenever the queue is non-empty also covers elements that abandonClass
        	// added while this run was processing.
        	if(queueOfAbandonedClasses.size() > 0) {
        		schedule();
        	}
        	else {
        		// lets abandonClass schedule a new run
        		future = null;
        	}
        }

        // send event to controller
        if (listOfClassesThatShouldHaveBeenTransformed.size() > 0) {
            // All names go out in one event, newline-separated, after the lock has been released.
            sendAbandonedBCIEventToController(listOfClassesThatShouldHaveBeenTransformed);
        }
    }

    private void sendAbandonedBCIEventToController(Collection<String> listOfClassNames) {
        String allClassNames = StringOperations.convertToDelimiterSeparatedString(listOfClassNames, "\n");

        agentEventHandler.onErrorAgentEvent(null, null, "Unable to BCI class(es) " + allClassNames + " because of potential ClassLoader deadlock.");
    }
}
