/*
 * Accumulates per-thread nanosecond timings of interceptor begin and end callbacks, indexed by
 * transformation id, and merges them on demand. Each thread gets a ThreadData through the
 * thread-local the first time it records, and the constructor adds it to the shared values list.
 * Callers must pair onBeginBegin with onBeginEnd, and onEndBegin with onEndEnd, on the same
 * thread, because both pairs share one startTime slot. dumpInterceptorData sums all threads into
 * one Counter per id, and dumpInterceptorDataForCurrentInterval subtracts the previous totals to
 * give the delta for the latest interval. While a dump or clearData runs, runtimeEnabled is false
 * and the recorders return at once.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.util.io.Console;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The <code>InterceptorTimer</code> class tracks the time spent in interceptor
 * <p/>
 * code each method.
 */
public class InterceptorTimer {
    /**
     * Read once at class load and true only when the system property checked below is set. Callers
     * test it before invoking the recorders, which check only runtimeEnabled themselves.
     */
    public static final boolean ENABLED;

    static {
        ENABLED = System.getProperty("appdynamics.time.interceptors") != null;
    }

    /**
     * Size of each per-thread array, so valid ids are 0 to 999. An id of 1000 or more throws
     * ArrayIndexOutOfBoundsException inside a recorder, and its catch block prints that to the
     * console.
     */
    private static final int MAX_TRANSFORMATION_IDS = 1000;
    /**
     * Holds every ThreadData created since the last clearData, added by its constructor and read
     * by dumpInterceptorData. Vector synchronizes each add and clear on its own.
     */
    private static Vector<ThreadData> values = new Vector<ThreadData>();
    private static boolean runtimeEnabled = true;
    /**
     * Holds the totals passed to the last dumpInterceptorDataForCurrentInterval call, which serve
     * as the baseline for the next delta. A null value means there is no baseline yet.
     */
    private static Map<Integer, Counter> previousInterceptorDataMap = null;

    /**
     * Mutable counter cell; the arrays hold one per id, so each update changes the cell in place.
     */
    static class MyLong {
        long value = 0;

        public void set(long l) {
            value = l;
        }

        public void increment() {
            value++;
        }

        public void increment(long l) {
            value += l;
        }

    }

    /**
     * Creates and registers a ThreadData the first time a thread records anything.
     */
    static ThreadLocal<ThreadData> threadData = new ThreadLocal<ThreadData>() {
        protected ThreadData initialValue() {
            return new ThreadData();
        }
    };

    public static synchronized void setRuntimeEnabled(boolean runtimeEnabled) {
        InterceptorTimer.runtimeEnabled = runtimeEnabled;
    }

    /**
     * Four parallel arrays indexed by transformation id hold the accumulated begin and end call
     * counts and nanoseconds, and startTime is the single scratch timestamp shared by both pairs.
     * Every slot is prefilled, so the recorders can dereference any index from 0 to 999 without a
     * null check.
     */
    static class ThreadData {
        public MyLong beginCount[] = new MyLong[MAX_TRANSFORMATION_IDS];
        public MyLong beginTime[] = new MyLong[MAX_TRANSFORMATION_IDS];
        public MyLong endCount[] = new MyLong[MAX_TRANSFORMATION_IDS];
        public MyLong endTime[] = new MyLong[MAX_TRANSFORMATION_IDS];
        MyLong startTime = new MyLong();

        public ThreadData() {
            fill(beginCount);
            fill(beginTime);
            fill(endCount);
            fill(endTime);

            values.add(this);
        }

        private void fill(MyLong[] arr) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] = new MyLong();
            }
        }

    }

    public static void onBeginBegin(int transformationId) {
        if (!runtimeEnabled) {
            return;
        }
        try {
            // Stores the start timestamp that onBeginEnd subtracts. A nested begin on the same
            // thread before the matching onBeginEnd overwrites it.
            threadData.get().startTime.value = System.nanoTime();
        } catch (Exception e) {
            e.printStackTrace(Console.out());
        }
    }

    public static void onBeginEnd(int transformationId) {
        if (!runtimeEnabled) {
            return;
        }
        try {
            // Negative ids are folded into slot 0, so slot 0 mixes their timings with those of id
            // 0.
            if (transformationId < 0) {
                transformationId = 0;
            }
            ThreadData data = threadData.get();
            // Example: a startTime of 1,000,000 and a nanoTime of 1,250,000 add 250,000 ns to
            // beginTime[id] and 1 to beginCount[id].
            data.beginTime[transformationId].increment(System.nanoTime() - data.startTime.value);
            data.beginCount[transformationId].increment();
        } catch (Exception e) {
            e.printStackTrace(Console.out());
        }
    }

    public static void onEndBegin(int transformationId) {
        if (!runtimeEnabled) {
            return;
        }
        try {
            // Uses the same shared slot as onBeginBegin, and onEndEnd reads it.
            threadData.get().startTime.value = System.nanoTime();
        } catch (Exception e) {
            e.printStackTrace(Console.out());
        }
    }

    public static void onEndEnd(int transformationId) {
        if (!runtimeEnabled) {
            return;
        }
        try {
            if (transformationId < 0) {
                transformationId = 0;
            }
            ThreadData data = threadData.get();

            data.endTime[transformationId].increment(System.nanoTime() - data.startTime.value);
            data.endCount[transformationId].increment();
        } catch (Exception e) {
            e.printStackTrace(Console.out());
        }
    }

    /**
     * Pauses recording, drops the interval baseline and forgets all registered ThreadData. A
     * thread that already holds a ThreadData keeps writing to it through the thread-local, but
     * that object is no longer in values, so later dumps leave it out.
     */
    public static void clearData() {
        setRuntimeEnabled(false);
        previousInterceptorDataMap = null;
        values.clear();
        setRuntimeEnabled(true);
    }

    /**
     * Holds the totals for one transformation id: either summed over threads, or the difference
     * between two such sums when it comes from the interval dump.
     */
    public static class Counter {
        public long totalBeginTime;
        public long totalBeginCount;
        public long totalEndTime;
        public long totalEndCount;
        public int transformationId;

    }

    /* returns the total interceptor data merged over all threads */
    public static Map<Integer, Counter> dumpInterceptorData() {
        // Recording is paused while the arrays are read, and the finally block turns it back on
        // even on failure.
        setRuntimeEnabled(false);
        try {
            try {
                // Recorders that passed the runtimeEnabled check just before it was cleared can
                // finish during this 50 ms pause. An interrupt is printed and the merge goes ahead
                // anyway.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace(Console.out());
            }
            // The Key in this map would be transformationId
            Map<Integer, Counter> mergedDataMap = new HashMap<Integer, Counter>();
            Counter data;
            for (ThreadData value : values) {
                for (int transformationId = 0; transformationId < MAX_TRANSFORMATION_IDS; transformationId++) {
                    // Ids with a zero begin count are skipped for that thread, so their end counts
                    // and times are not merged either. Example: thread A with beginCount[7]=3 and
                    // beginTime[7]=900, plus thread B with 2 and 600, give one Counter for id 7
                    // with count 5 and time 1500.
                    if (value.beginCount[transformationId].value != 0) {
                        data = mergedDataMap.get(transformationId);
                        if (data == null) {
                            data = new Counter();
                            data.transformationId = transformationId;
                            mergedDataMap.put(transformationId, data);
                        }
                        data.totalBeginTime += value.beginTime[transformationId].value;
                        data.totalBeginCount += value.beginCount[transformationId].value;
                        data.totalEndTime += value.endTime[transformationId].value;
                        data.totalEndCount += value.endCount[transformationId].value;
                    }
                }
            }
            return mergedDataMap;
        } catch (Exception e) {
            e.printStackTrace(Console.out());
            // Any exception during the merge gives null instead of a partial map.
            return null;
        } finally {
            setRuntimeEnabled(true);
        }
    }

    /* Returns the interceptor data for the recent interval */
    public static Map<Integer, Counter> dumpInterceptorDataForCurrentInterval(Map<Integer, Counter> totalInterceptorDataMap) {
        // Expects the map returned by dumpInterceptorData and keeps it by reference as the next
        // baseline, so any later change to that map alters the next delta.
        setRuntimeEnabled(false);
        try {
            Counter totalInterceptorData;
            Counter previousInterceptorData;
            Counter currentIntervalInterceptorData;

            // The Key in this map would be transformationId
            Map<Integer, Counter> currentIntervalInterceptorDataMap = new HashMap<Integer, Counter>();
            for (Integer transformationId : totalInterceptorDataMap.keySet()) {
                totalInterceptorData = totalInterceptorDataMap.get(transformationId);
                // The first call with a non-empty map stores it as the baseline and returns it
                // unchanged. With an empty map the loop never runs, so the empty map becomes the
                // baseline and an empty result is returned.
                if (previousInterceptorDataMap == null) {
                    previousInterceptorDataMap = totalInterceptorDataMap;
                    return totalInterceptorDataMap;
                }
                previousInterceptorData = previousInterceptorDataMap.get(transformationId);
                // An id missing from the baseline first appeared in this interval, so its whole
                // total is the delta. The result shares that Counter object with the input map.
                if (previousInterceptorData == null) {
                    Console.out().println("Previous data is null");
                    currentIntervalInterceptorDataMap.put(transformationId, totalInterceptorData);
                    continue;
                }
                currentIntervalInterceptorData = new Counter();
                // Example: a baseline begin count of 5 and a total of 8 give 3 calls in this
                // interval, and times are subtracted the same way.
                currentIntervalInterceptorData.totalBeginCount = totalInterceptorData.totalBeginCount
                        - previousInterceptorData.totalBeginCount;
                currentIntervalInterceptorData.totalBeginTime = totalInterceptorData.totalBeginTime
                        - previousInterceptorData.totalBeginTime;
                currentIntervalInterceptorData.totalEndCount = totalInterceptorData.totalEndCount
                        - previousInterceptorData.totalEndCount;
                currentIntervalInterceptorData.totalEndTime = totalInterceptorData.totalEndTime
                        - previousInterceptorData.totalEndTime;
                currentIntervalInterceptorData.transformationId = totalInterceptorData.transformationId;
                currentIntervalInterceptorDataMap.put(transformationId, currentIntervalInterceptorData);
            }
            // The baseline is replaced only after every id is processed. If an exception occurs,
            // including from a null argument, the old baseline stays and null is returned.
            previousInterceptorDataMap = totalInterceptorDataMap;
            return currentIntervalInterceptorDataMap;
        } catch (Exception e) {
            e.printStackTrace(Console.out());
            return null;
        } finally {
            setRuntimeEnabled(true);
        }
    }
}
