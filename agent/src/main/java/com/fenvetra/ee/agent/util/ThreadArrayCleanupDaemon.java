/*
 * Periodically clears slots of registered arrays whose index is not the id of a live JVM thread.
 * monitor wraps an array in a weak reference and queues it, and stopMonitoring takes it off the
 * queue again. run is scheduled by the constructor every 60 seconds. Each pass reads the live
 * thread ids from the ThreadMXBean and nulls every non-null slot whose index is not among them. It
 * first calls cleanup on the element when the array's component type implements
 * ICleanupThreadArrayObject. Arrays that have been garbage collected are dropped from the queue
 * during the same pass.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.bounded.collections.BoundsEnforcer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@Deprecated
public class ThreadArrayCleanupDaemon implements IAgentRunnable {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ThreadArrayCleanupDaemon");
    /**
     * Measured in seconds; used as both the initial delay and the period, so the first scan runs
     * one minute after construction.
     */
    private static final long MONITOR_FREQUENCY = 60;

    /**
     * Weak references mean registering an array never keeps it reachable.
     * ConcurrentLinkedQueue.add goes through offer, which asks the enforcer for room first, so
     * once 500 arrays are held a further monitor call may store nothing.
     */
    private final ConcurrentLinkedQueue<CleanupWeakReference<Object[]>> queueOfArraysToMonitor = new BoundedConcurrentLinkedQueue<CleanupWeakReference<Object[]>>(
            500,
            BoundsEnforcer.DEFAULT_POLICY,
            "MetricService",
            "ThreadArrayCleanupDaemon-queueOfArraysToMonitor-limit");

    private final ThreadMXBean threadMXBean;

    @Inject
    public ThreadArrayCleanupDaemon(IAgentSchedulerManager schedulerManager) {
        this(ManagementFactory.getThreadMXBean(), schedulerManager);
    }


    /**
     * The thread bean can be supplied here instead of the platform one. If the scheduler throws
     * IllegalStateException, the error is logged and the object is still built, but run is then
     * never invoked periodically.
     */
    protected ThreadArrayCleanupDaemon(ThreadMXBean threadMXBean, IAgentSchedulerManager schedulerManager) {
        this.threadMXBean = threadMXBean;
        try {
            schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this,
                    MONITOR_FREQUENCY,
                    MONITOR_FREQUENCY,
                    AgentTimeUnit.SECONDS);
        }
        catch (IllegalStateException e) {
            logger.error(e.toString(), e);
        }
    }

    /**
     * The array must not be null, because CleanupWeakReference calls getClass on it. Each slot
     * index is read as a thread id.
     */
    public void monitor(Object[] arrayToMonitor) {
        queueOfArraysToMonitor.add(new CleanupWeakReference<Object[]>(arrayToMonitor));
    }

    /**
     * Makes one pass and also collects cleared references it meets before the match. It stops at
     * the first match, so a second registration of the same array stays queued. Cleared entries
     * after the match wait for run.
     */
    public void stopMonitoring(Object[] arrayToStopMonitoring) {
        List<CleanupWeakReference<Object[]>> elementsToRemove = new ArrayList<CleanupWeakReference<Object[]>>();

        for (CleanupWeakReference<Object[]> element : queueOfArraysToMonitor) {
            Object[] nextArrayToMonitor = element.get();
            if (nextArrayToMonitor == null) {
                elementsToRemove.add(element);
            }
            else if (nextArrayToMonitor == arrayToStopMonitoring) {
                elementsToRemove.add(element);
                break;
            }
        }

        for (CleanupWeakReference<Object[]> elementToRemove : elementsToRemove) {
            // WeakReference keeps Object's identity equals, so this removes exactly the entry
            // collected above.
            queueOfArraysToMonitor.remove(elementToRemove);
        }
    }

    public void run() {
        // One snapshot serves the whole scan. For example, with live ids {1, 5, 12} and an array
        // of length 8 holding objects at 3 and 5, slot 3 is cleared and slot 5 kept.
        final Set<Long> allActiveThreads = getThreadIdActiveSet();
        List<CleanupWeakReference<Object[]>> elementsToRemove = new ArrayList<CleanupWeakReference<Object[]>>();

        for (CleanupWeakReference<Object[]> element : queueOfArraysToMonitor) {
            final boolean requiresCleanup = element.requiresCleanup();
            final Object[] nextArray = element.get();

            if (nextArray == null) {
                elementsToRemove.add(element);
            }
            else {
                for (int i = 0; i < nextArray.length; i++) {
                    Object objectToRemove = nextArray[i];
                    // The cast to long is needed: a boxed Integer never equals a Long in the set,
                    // so without it every slot would be cleared.
                    if ((objectToRemove != null) && !allActiveThreads.contains((long) i)) {
                        // cleanup runs before the slot is nulled, while the object is still
                        // reachable here.
                        if (requiresCleanup) {
                            ((ICleanupThreadArrayObject) objectToRemove).cleanup();
                        }
                        nextArray[i] = null;
                    }
                }
            }
        }

        for (CleanupWeakReference<Object[]> elementToRemove : elementsToRemove) {
            queueOfArraysToMonitor.remove(elementToRemove);
        }
    }


    private Set<Long> getThreadIdActiveSet() {
        Set<Long> returnSet = new HashSet<Long>();
        // getAllThreadIds returns ids of threads that are alive at the time of the call.
        long[] allThreadInfo = threadMXBean.getAllThreadIds();
        for (long nextThreadId : allThreadInfo) {
            returnSet.add(nextThreadId);
        }
        return returnSet;
    }

    /**
     * Decides once, when the array is registered, whether run may cast its elements to
     * ICleanupThreadArrayObject. For example, an Object[] gives false even if its elements
     * implement the interface.
     */
    private static class CleanupWeakReference<T> extends WeakReference<T> {
        private final boolean requiresCleanup;

        public CleanupWeakReference(T referent) {
            super(referent);
            // getComponentType is only non-null for array classes, and monitor only ever passes
            // arrays.
            if (ICleanupThreadArrayObject.class.isAssignableFrom(referent.getClass().getComponentType())) {
                requiresCleanup = true;
            }
            else {
                requiresCleanup = false;
            }
        }

        public boolean requiresCleanup() {
            return requiresCleanup;
        }
    }

}
