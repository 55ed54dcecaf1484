package com.fenvetra.ee.agent.util.debug;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.Vector;

/**
 * Collects per-thread call counts and elapsed times for code paths identified by {@link Id}.<br>
 * </br>
 * Call reportBegin(Id key) and reportEnd(Id key) to instrument a method or code path. Only the Ids listed in enabledList are
 * timed by the guarded helper methods; the collected values are logged periodically.
 */
public class MethodTimer
{
    /**
     * Cleared while printTimes or dumpMethodData collects, so that reportBegin and reportEnd do
     * nothing and leave the counters alone.
     */
    private static boolean runtimeEnabled = true;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.debug.MethodTimer");

    public static void methodTimerEumHeaderEnd()
    {
        // The enabled table is indexed by ordinal, so only Ids listed in enabledList reach
        // reportEnd or reportBegin.
        if (enabled[Id.EUMReadHeader.ordinal()])
        {
            reportEnd(Id.EUMReadHeader);
        }
    }

    public static void methodTimerEumReadHeaderBegin()
    {
        if (enabled[Id.EUMReadHeader.ordinal()])
        {
            reportBegin(Id.EUMReadHeader);
        }
    }

    public static void methodTimerEumOnTxBeginEnd()
    {
        if (enabled[Id.EUMOnTxBegin.ordinal()])
        {
            reportEnd(Id.EUMOnTxBegin);
        }
    }

    public static void methodTimerEumOnTxBeginStart()
    {
        if (enabled[Id.EUMOnTxBegin.ordinal()])
        {
            reportBegin(Id.EUMOnTxBegin);
        }
    }

    public static void methodTimerEumWatchCheckEnd()
    {
        if (enabled[Id.EUMWatchCheck.ordinal()])
        {
            reportEnd(Id.EUMWatchCheck);
        }
    }

    /**
     * Identification Id for every interesting method which we are timing.
     */
    public enum Id
    {
        EUMOnTxBegin,
        EUMReadHeader,
        EUMWatchCheck,
        EUMPageContextInterceptor,
        EUMOnTxEnd,

        TopBackends,
        TopKAlgo,
        Hotspots,

        ATEP_reportMetrics,
        ATEP_endTransaction,

        ATA_acceptAndIdentifyTransaction,

        TR_resolveTransaction
    }

    /**
     * List of methods which will be timed.
     */
    static final Id[] enabledList = new Id[0];

    /**
     * Lookup table, indexed by Id ordinal, telling whether an Id is in the enabled list.
     */
    protected static final boolean[] enabled;
    static
    {
        // One flag per Id, where the array index equals the Id ordinal.
        boolean[] values = new boolean[Id.values().length];
        for (int i = 0; i < values.length; i++)
            values[i] = enabledListContains(i);

        enabled = values;

        if( enabled.length > 0)
        {
            // Logs the collected times every 60 seconds, with the first dump 60 seconds after
            // class initialisation.
            AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new MethodTimerDump(), 60,
                    60, AgentTimeUnit.SECONDS);
        }
    }

    static class MethodTimerDump implements IAgentRunnable
    {

        @Override
        public void run()
        {
            // Catches Throwable so that a failed dump is logged here and does not propagate out of
            // the scheduled task.
            try
            {
                printTimes();
            }
            catch (Throwable e)
            {
                logger.error("Error printing times", e);
            }
        }

    }

    /**
     * A linear scan is enough because it runs once per Id, only during class initialisation.
     */
    private static boolean enabledListContains(int id)
    {
        for (Id checkId : enabledList)
            if (checkId.ordinal() == id) return true;

        return false;
    }

    /**
     * Start times, call counts and total times of one thread, indexed by Id ordinal.
     */
    public static class Counter
    {

        /**
         * These are the same arrays held by the owning thread's ThreadLocals, so reset and
         * collectValues act on live per-thread values.
         */
        public MyLong[] startTime;
        public MyLong[] count;
        public MyLong[] totalTime;

        public Counter (MyLong[] startTime, MyLong[] count, MyLong[] totalTime) {
            this.startTime = startTime;
            this.count = count;
            this.totalTime = totalTime;
        }

        public void reset(){
            resetArray(startTime);
            resetArray(count);
            resetArray(totalTime);
        }

        /**
         * Sets every entry to zero in place, so the element objects must be non-null, which
         * createNewMyLongArray ensures.
         */
        private void resetArray( MyLong[] totalTime)
        {
            for( MyLong myLong : totalTime){
                myLong.value = 0;
            }
        }
    }

    // record the start time of the given Id for the current thread
    public static void reportBegin(final Id id)
    {
        if (!runtimeEnabled) return;

        MyLong localStartTime = null;
        // On a thread's first call, allocate its three arrays and register them in allCounters so
        // that collectValues can reach them.
        if( startTime.get() == null ) {
            localStartTime = new MyLong();
            startTime.set(createNewMyLongArray());
            startTime.get()[id.ordinal()] = localStartTime;

            numberOfTimes.set(createNewMyLongArray());
            totalTimeTaken.set(createNewMyLongArray());
            // add set of thread local counters to the collection
            allCounters.add(new Counter(startTime.get(), numberOfTimes.get(), totalTimeTaken.get()));
        }
        localStartTime = startTime.get()[id.ordinal()];
        // nanoTime is only meaningful as a difference, and reportEnd subtracts this value.
        localStartTime.value = System.nanoTime();
    }

    // measure end of key execution; must follow reportBegin with the same Id
    public static void reportEnd(final Id id)
    {
        if (!runtimeEnabled) return;

        // Precondition: reportBegin was called earlier on this thread, otherwise the ThreadLocal
        // is null. Example: a begin at 1000 ns and an end at 1500 ns adds 500 ns.
        totalTimeTaken.get()[id.ordinal()].value += System.nanoTime() - startTime.get()[id.ordinal()].value;
        numberOfTimes.get()[id.ordinal()].value += 1;
    }

    /**
     * Per-thread arrays indexed by Id ordinal, and each thread's Counter refers to the same
     * arrays.
     */
    static ThreadLocal<MyLong[]> startTime = new ThreadLocal<MyLong[]>();
    static ThreadLocal<MyLong[]> numberOfTimes = new ThreadLocal<MyLong[]>();
    static ThreadLocal<MyLong[]> totalTimeTaken = new ThreadLocal<MyLong[]>();

    private static MyLong[] createNewMyLongArray()
    {
        MyLong[] newArray = new MyLong[Id.values().length];
        for (int i = 0; i < newArray.length; i++)
            newArray[i] = new MyLong();

        return newArray;
    }

    /**
     * A mutable holder, so that array entries are updated in place and the Counter keeps seeing
     * the new values.
     */
    public static class MyLong
    {
        public long value;
    }

    /**
     * A synchronized Vector with one Counter per thread that ever called reportBegin; entries are
     * never removed.
     */
    static Vector<Counter> allCounters = new Vector<MethodTimer.Counter>();

    private static Counter collectValues()
    {
        // Snapshot to an array so that threads registering concurrently do not disturb the
        // iteration.
        Counter[] counters = allCounters.toArray(new MethodTimer.Counter[allCounters.size()]);

        Counter collection = new Counter(MethodTimer.createNewMyLongArray(),
                MethodTimer.createNewMyLongArray(), MethodTimer.createNewMyLongArray());

        for (Counter counter : counters)
        {
            // Only enabled Ids are summed, and all other slots in the result stay zero.
            for (Id id : enabledList)
            {
                collection.count[id.ordinal()].value += counter.count[id.ordinal()].value;
                collection.totalTime[id.ordinal()].value += counter.totalTime[id.ordinal()].value;
            }
            // clear thread local counters
            counter.reset();
        }
        return collection;
    }

    /**
     * Logs the collected timings of all enabled Ids and resets the counters.
     */
    public static void printTimes()
    {
        // Suspend timing so that threads do not update counters while they are being summed and
        // reset.
        runtimeEnabled = false;

        try
        {
            Counter collection = collectValues();

            for (Id id : enabledList)
            {
                long numOfTimes = collection.count[id.ordinal()].value;
                long totalTimeTaken = collection.totalTime[id.ordinal()].value;

                logger.info(id.name());
                logger.info("  #times          : " + numOfTimes);
                logger.info("  total time      : " + totalTimeTaken);
                // The average as a double, for example 3 calls totalling 1500 ns give 500.0. With
                // 0 calls this is 0.0/0, which prints NaN.
                logger.info("  avg time per req: " + (totalTimeTaken * 1.0) / numOfTimes);
            }
        }
        finally
        {
            // Timing is re-enabled even if collection throws.
            runtimeEnabled = true;
        }

    }

    /**
     * Collects the current counter values and resets the counters.
     *
     * @return all counter values, or null on failure
     */
    public static Counter dumpMethodData()
    {
        runtimeEnabled = false;
        try
        {
            // give the threads changing counters some time to finish
            try
            {
                // Waits 50 ms after disabling so that updates already in progress can finish
                // before collection.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace(Console.out());
            }

            return collectValues();

        }
        catch (Exception e)
        {
            e.printStackTrace(Console.out());
        }
        finally
        {
            runtimeEnabled = true;
        }
        // Reached only when collection threw.
        return null;
    }

}
