/*
 * Keeps one replaceable, process-wide allocation counter, which instrumented code reaches through
 * the static currentHeapCounter field, plus one registered tracer object. Each thread's
 * transaction and interceptor flags live in a thread-local ThreadState;
 * setInterceptorRunningOnThread and setTransactionStateForThread change them, and in FAST mode
 * also copy them into the thread's slot as a state number. Starting a transaction zeroes that
 * thread's counts, so the getters report only the current transaction. FAST slots are indexed by
 * thread id; a thread whose id is past the array is recorded by setNewMaxThreadId and gets a slot
 * only after reallocateCountArrayIfNecessary grows the array.
 */
package com.fenvetra.ee.agent.appagent.boot.heapcount;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts object allocations per thread for transactions. Instrumented constructors call the
 * current counter; {@link #reset} replaces it when the configured mode changes.
 * <ul>
 * <li>FAST: one count per thread, kept in {@link FastThreadStateAndCount} slots indexed by thread
 * id so injected code can update it without a call.</li>
 * <li>SLOW: counts only instances of the tracked classes, per class.</li>
 * <li>TRACE: counts every instance, per class, and hands the counts to the registered
 * allocation tracer.</li>
 * </ul>
 */
public abstract class AHeapCounter
{
    public enum Mode
    {
        OFF, FAST, SLOW, TRACE
    }

    /**
     * Per-thread slot for FAST mode. {@link #state} is the sum of {@link #IN_TRANSACTION} and
     * {@link #COUNTING_ALLOWED}; allocations are counted only when it equals {@link #COUNT_STATE}.
     */
    public static final class FastThreadStateAndCount
    {
        /**
         * Volatile so that a write by updateFastState on the owning thread is seen by any other
         * reader of the slot; updateFastState only ever writes 0, 1, 2 or 3.
         */
        public volatile int state;
        public long allocationCount;
    }

    public static final int IN_TRANSACTION = 1;

    public static final int COUNTING_ALLOWED = 2;

    /**
     * Equals 3: both bits are set, meaning the thread is in a transaction and is either outside
     * interceptors or counting inside them.
     */
    public static final int COUNT_STATE = IN_TRANSACTION | COUNTING_ALLOWED;

    /**
     * FAST mode starts with slots for thread ids 0 to 1023.
     */
    private static final int INITIAL_MAX_THREAD_ID = 1024;

    /**
     * Starts as an OFF counter, so the field is never null and notifiers can call isEnabled
     * without a check.
     */
    public static volatile AHeapCounter currentHeapCounter = new HeapCounter(Mode.OFF, null, false);

    private static volatile Object allocationTracer;

    public static void reset(Mode mode, Collection<String> classNamesToTrack, boolean countAllocationsInInterceptors)
    {
        // A null mode means OFF. The new counter starts with empty thread-local state and, in FAST
        // mode, fresh slots, so counts held by the old counter are not carried over.
        currentHeapCounter = new HeapCounter(mode == null ? Mode.OFF : mode, classNamesToTrack,
                countAllocationsInInterceptors);
    }

    /**
     * Only one tracer is kept; it is an object of the non-boot tracer type.
     */
    public static void registerAllocationTracer(Object tracer)
    {
        allocationTracer = tracer;
    }

    public static void deregisterAllocationTracer(Object tracer)
    {
        // Compared by identity, so only the tracer that is registered now can remove itself; a
        // stale tracer's call leaves a newer one in place.
        if (allocationTracer == tracer)
        {
            allocationTracer = null;
        }
    }

    public static Object getAllocationTracer()
    {
        return allocationTracer;
    }

    public abstract Mode getCurrentMode();

    public abstract boolean isEnabled();

    public abstract boolean isCountAllocationsInInterceptors();

    /**
     * Called from instrumented constructors with the new object.
     */
    public abstract void incrementCount(Object allocated);

    /**
     * @return total allocations counted for the current thread so far
     */
    public abstract long getForCurrentThread();

    /**
     * @return per class counts of the current thread (a map of class name to count), or null when
     *         the mode does not count per class
     */
    public abstract Object getAllAllocationCountsForCurrentThread();

    public abstract FastThreadStateAndCount[] getFastThreadStateAndCount();

    public abstract void setNewMaxThreadId(int threadId);

    public abstract void reallocateCountArrayIfNecessary();

    public abstract void setInterceptorRunningOnThread(boolean running);

    public abstract void setTransactionStateForThread(boolean inTransaction);

    static final class HeapCounter extends AHeapCounter
    {
        private final Mode mode;
        private final Set<String> classNamesToTrack;
        private final boolean countAllocationsInInterceptors;

        private volatile FastThreadStateAndCount[] fastCounts;
        private volatile int maxThreadIdSeen;

        private final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>()
        {
            @Override
            protected ThreadState initialValue()
            {
                return new ThreadState();
            }
        };

        HeapCounter(Mode mode, Collection<String> classNamesToTrack, boolean countAllocationsInInterceptors)
        {
            this.mode = mode;
            // Copied into a HashSet, so later changes to the caller's collection do not affect
            // which classes SLOW mode tracks.
            this.classNamesToTrack = classNamesToTrack == null ? Collections.<String>emptySet()
                    : new HashSet<String>(classNamesToTrack);
            this.countAllocationsInInterceptors = countAllocationsInInterceptors;
            if (mode == Mode.FAST)
            {
                this.fastCounts = newSlots(INITIAL_MAX_THREAD_ID);
            }
        }

        private static FastThreadStateAndCount[] newSlots(int size)
        {
            FastThreadStateAndCount[] slots = new FastThreadStateAndCount[size];
            for (int i = 0; i < size; i++)
            {
                slots[i] = new FastThreadStateAndCount();
            }
            return slots;
        }

        @Override
        public Mode getCurrentMode()
        {
            return mode;
        }

        @Override
        public boolean isEnabled()
        {
            return mode != Mode.OFF;
        }

        @Override
        public boolean isCountAllocationsInInterceptors()
        {
            return countAllocationsInInterceptors;
        }

        @Override
        public void incrementCount(Object allocated)
        {
            if (allocated == null || mode == Mode.OFF)
            {
                return;
            }
            ThreadState ts = threadState.get();
            // Nothing is counted outside a transaction; inside one, allocations made while an
            // interceptor runs count only when countAllocationsInInterceptors is set.
            if (!ts.shouldCount(countAllocationsInInterceptors))
            {
                return;
            }
            String className = allocated.getClass().getName();
            // SLOW mode matches exact class names only: an instance of a subclass of a tracked
            // class is skipped, because getName gives the subclass's name.
            if (mode == Mode.SLOW && !classNamesToTrack.contains(className))
            {
                return;
            }
            ts.total++;
            if (mode == Mode.SLOW || mode == Mode.TRACE)
            {
                // SLOW and TRACE keep a per-class tally; for example, three new Strings give
                // String mapped to 3.
                Long previous = ts.perClass.get(className);
                ts.perClass.put(className, previous == null ? 1L : previous + 1L);
            }
        }

        @Override
        public long getForCurrentThread()
        {
            if (mode == Mode.FAST)
            {
                FastThreadStateAndCount slot = slotForCurrentThread();
                // A thread that has no slot yet reports 0 rather than failing.
                return slot == null ? 0L : slot.allocationCount;
            }
            return threadState.get().total;
        }

        @Override
        public Object getAllAllocationCountsForCurrentThread()
        {
            if (mode == Mode.SLOW || mode == Mode.TRACE)
            {
                // Returns a copy, so the caller can keep or change it while the thread goes on
                // counting.
                return new HashMap<String, Long>(threadState.get().perClass);
            }
            return null;
        }

        @Override
        public FastThreadStateAndCount[] getFastThreadStateAndCount()
        {
            return fastCounts;
        }

        @Override
        public void setNewMaxThreadId(int threadId)
        {
            if (threadId > maxThreadIdSeen)
            {
                maxThreadIdSeen = threadId;
            }
        }

        /**
         * Grows the FAST slots to cover the highest thread id seen, keeping existing counts.
         */
        @Override
        public synchronized void reallocateCountArrayIfNecessary()
        {
            FastThreadStateAndCount[] current = fastCounts;
            // Nothing to do outside FAST mode, or when the highest id already fits.
            if (current == null || maxThreadIdSeen < current.length)
            {
                return;
            }
            int newSize = current.length;
            // Doubles until the highest id fits: with 1024 slots and id 1500 seen the array
            // becomes 2048; with id 5000 it becomes 8192.
            while (newSize <= maxThreadIdSeen)
            {
                newSize *= 2;
            }
            FastThreadStateAndCount[] grown = new FastThreadStateAndCount[newSize];
            // The old slot objects are carried over by reference, so the counts and states kept in
            // them survive the growth.
            System.arraycopy(current, 0, grown, 0, current.length);
            for (int i = current.length; i < newSize; i++)
            {
                grown[i] = new FastThreadStateAndCount();
            }
            // Published through the volatile field only once it is fully filled, so readers never
            // see a null slot.
            fastCounts = grown;
        }

        @Override
        public void setInterceptorRunningOnThread(boolean running)
        {
            ThreadState ts = threadState.get();
            ts.inInterceptor = running;
            updateFastState(ts);
        }

        @Override
        public void setTransactionStateForThread(boolean inTransaction)
        {
            ThreadState ts = threadState.get();
            // Only the change from outside to inside a transaction zeroes the counts; calling with
            // true again while already in one keeps them.
            if (inTransaction && !ts.inTransaction)
            {
                ts.total = 0L;
                ts.perClass.clear();
                FastThreadStateAndCount slot = slotForCurrentThread();
                if (slot != null)
                {
                    slot.allocationCount = 0L;
                }
            }
            ts.inTransaction = inTransaction;
            updateFastState(ts);
        }

        private void updateFastState(ThreadState ts)
        {
            FastThreadStateAndCount slot = slotForCurrentThread();
            if (slot != null)
            {
                int state = 0;
                if (ts.inTransaction)
                {
                    state |= IN_TRANSACTION;
                }
                // The counting bit is set unless the thread is inside an interceptor and such
                // allocations are excluded.
                if (countAllocationsInInterceptors || !ts.inInterceptor)
                {
                    state |= COUNTING_ALLOWED;
                }
                slot.state = state;
            }
        }

        private FastThreadStateAndCount slotForCurrentThread()
        {
            FastThreadStateAndCount[] slots = fastCounts;
            if (slots == null)
            {
                return null;
            }
            long id = Thread.currentThread().getId();
            // Thread ids at or past the array length get no slot now; the id is noted so that a
            // later reallocateCountArrayIfNecessary can grow the array, and callers skip the fast
            // update.
            if (id >= slots.length)
            {
                setNewMaxThreadId((int) Math.min(id, Integer.MAX_VALUE));
                return null;
            }
            return slots[(int) id];
        }
    }

    private static final class ThreadState
    {
        boolean inTransaction;
        boolean inInterceptor;
        long total;
        final Map<String, Long> perClass = new HashMap<String, Long>();

        boolean shouldCount(boolean countInInterceptors)
        {
            // Applies the same rule as COUNT_STATE in FAST slots, but to the thread-local flags.
            return inTransaction && (countInInterceptors || !inInterceptor);
        }
    }
}
