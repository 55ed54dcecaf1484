/*
 * Counts intercepted method entries per thread and per target class, optionally with the call
 * stack that led there, and writes periodic reports to files. AgentMemoryTracker attaches it to
 * constructors. onMethodBeginTracked fills a concurrent map keyed by thread name and id, which
 * holds one CallCounter per class. dump swaps in a fresh map and writes one sample file per
 * thread, sorted by count. A thread-local flag keeps the tracker from counting work done while it
 * is itself running. Caller depth and log directory come from AgentMemoryTracker.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class AgentMemoryTrackInterceptor extends AFastTrackedMethodInterceptor {
    private static final String NAME = "com.fenvetra.AgentMemoryTrackInterceptor";
    private static final String DESCRIPTION = "diag.mem.Track";
    public static final int ID = FastInterceptorClassRegistry.Id.MemoryTrackerInterceptor.ordinal();
    /**
     * Holding the map in an AtomicReference lets dump replace it with an empty one in a single
     * step, so each report covers only calls made since the previous dump.
     */
    private final AtomicReference<Map<String, Map<String, CallCounter>>> countByThread = new AtomicReference<Map<String, Map<String, CallCounter>>>(newCountByThread());

    private Map<String, Map<String, CallCounter>> newCountByThread() {
        return new ConcurrentHashMap<String, Map<String, CallCounter>>();
    }

    private Map<String, CallCounter> newCountMap() {
        // Each inner map is written only by the thread whose name and id form its key.
        return new HashMap<String, CallCounter>();
    }

    // Set while the tracker itself is running, so its own allocations are not counted
    ThreadLocal<Boolean> entered = new ThreadLocal<Boolean>();

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String targetClassName, String targetMethodName, Object[] args, int interceptorId) {
        // A non-null flag means this thread is already inside the tracker, here or in dump.
        // Objects the tracker creates itself, such as maps and counters, are therefore not counted
        // and cannot recurse into this method.
        if (entered.get() != null) {

            return null;
        }
        entered.set(Boolean.TRUE);
        try {

            // Abstract classes are skipped, and a class that Class.forName cannot find is treated
            // as not abstract.
            if (isAbstract(targetClassName)) return null;
            Map<String, Map<String, CallCounter>> map = countByThread.get();

            Thread currentThread = Thread.currentThread();
            // Adding the id keeps same-named threads apart; two threads named "worker" with ids 17
            // and 23 become "worker-17" and "worker-23".
            String currentThreadKey = currentThread.getName() + "-" + (currentThread.getId());
            Map<String, CallCounter> mapForThread = map.get(currentThreadKey);
            if (mapForThread == null) {
                mapForThread = newCountMap();
                // The shared outer map is concurrent, so threads adding their own entries at the
                // same time do not interfere.
                map.put(currentThreadKey, mapForThread);
            }

            String caller = null;
            // A depth of zero or less turns caller capture off and skips the stack walk on every
            // call.
            if(AgentMemoryTracker.getCallerDepth() > 0){
                caller = getCaller(AgentMemoryTracker.getCallerDepth());
            }

            CallCounter cc = mapForThread.get(targetClassName);
            if (cc == null) {
                cc = new CallCounter(targetClassName);
                mapForThread.put(targetClassName, cc);
            }
            cc.count.incrementAndGet();
            // Callers are counted per distinct stack string, so a path seen five times is stored
            // once with a count of 5.
            if (caller != null)
                cc.addCaller(caller);

            return null;
        } finally {
            entered.remove();
        }
    }

    private String getCaller(int depth) {
        StackTraceElement callers[] = Thread.currentThread().getStackTrace();
        StringBuffer sb = new StringBuffer();

        // skip the frames of getStackTrace, this method and the interceptor itself
        int i = 4;
        // Takes up to depth frames, or fewer if the stack runs out. With depth 2, frames 4 and 5
        // are joined as " A B", and the leading space is dropped on return; dump later splits on
        // spaces to print one frame per line.
        while (depth != 0 && callers.length > i) {
            sb.append(" ").append(callers[i++]);
            depth--;
        }
        return sb.substring(1);
    }

    /**
     * Nothing happens on method exit; only entries are counted.
     */
    @Override
    public void onMethodEndTracked(Object invokedObjectEndContext, Object invokedObject, String targetClassName, String targetMethodName, Object[] args, Throwable t, Object returnValue, int interceptorId) {
    }

    public int getInterceptorId() {
        return ID;
    }

    private boolean isAbstract(String targetClassName) {
        try {
            return Modifier.isAbstract(Class.forName(targetClassName).getModifiers());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Holds one class's entry count and, when caller capture is on, how often each caller stack
     * string was seen.
     */
    class CallCounter implements Comparable<CallCounter> {
        public AtomicInteger count = new AtomicInteger(0);
        private String className;
        private Map<String, Integer> callers = null;

        public CallCounter(String className) {
            this.className = className;
        }

        public int compareTo(CallCounter that) {

            // The reversed subtraction sorts by descending count. Comparing a counter of 9 with
            // one of 4 gives 4 - 9 = -5, so the 9 comes first in the report.
            return that.count.get() - count.get();
        }

        /**
         * The map is created lazily, so counters recorded with caller capture off keep it null,
         * and dump prints no caller lines for them.
         */
        public void addCaller(String caller) {
            if (callers == null) {
                callers = new HashMap<String, Integer>();
            }
            Integer cnt = callers.get(caller);
            if (cnt == null) {
                callers.put(caller, 1);
            } else {
                callers.put(caller, cnt.intValue() + 1);
            }
        }
    }

    /**
     * This value is incremented on each dump and used in the file name, so successive dumps write
     * sample-1.txt, sample-2.txt and so on in each thread's folder.
     */
    int sampleCount = 0;
    private static final String LINE_SEP = System.getProperty("line.separator");

    public void dump
            () {
        // Sets the guard so objects created while writing the report are not counted on this
        // thread.
        entered.set(Boolean.TRUE);
        sampleCount++;
        try {
            // After the swap, new calls go to the fresh map and this loop reads only the old one.
            Map<String, Map<String, CallCounter>> cbt = countByThread.getAndSet(newCountByThread());
            AgentMemoryTracker.logger.info("Dumping object creation report by thread [" + new Date() + "]");

            for (String threadName : cbt.keySet()) {

                // Each thread gets its own directory, giving the layout <log dir>/<cleaned thread
                // key>/sample-<n>.txt.
                File logFile = new File(AgentMemoryTracker.getLogDir() + File.separator + cleanupThreadName(threadName) + File.separator + "sample-" + sampleCount + ".txt");

                if (!logFile.getParentFile().exists()) {
                    logFile.getParentFile().mkdirs();
                }

                FileWriter txtWriter = new FileWriter(logFile.getAbsolutePath(), false);


                Map<String, CallCounter> allCounter = cbt.get(threadName);
                // This total sums all classes for the thread and is written as the last line of
                // the file.
                int count = 0;
                for (CallCounter callCounter : allCounter.values()) {
                    count += callCounter.count.get();
                }
                List<CallCounter> list = new ArrayList<CallCounter>();
                list.addAll(allCounter.values());
                Collections.sort(list);
                if(AgentMemoryTracker.getCallerDepth() <=0){
                    txtWriter.write("Note: Caller info is disabled by configuration. Add <collect-caller-info>true</collect-caller-info> to output section of the memory tracker configuration.");
                    txtWriter.write(LINE_SEP);
                    txtWriter.write(LINE_SEP);
                }
                for (CallCounter callCounter : list) {
                    txtWriter.write(callCounter.count.get() + "  " + callCounter.className);
                    txtWriter.write(LINE_SEP);
                    if (callCounter.callers != null) {
                        for (String caller : callCounter.callers.keySet()) {
                            // Splits the stored caller string back into frames: the first frame
                            // prints with its hit count in brackets, and the rest go on indented
                            // lines below it.
                            String[] elem = caller.split(" ");
                            txtWriter.write("        " + elem[0] + " [" + callCounter.callers.get(caller) + "]");
                            for(int i = 1 ; i < elem.length; i++) {
                                txtWriter.write(LINE_SEP);
                                txtWriter.write("            " + elem[i]);
                            }
                            txtWriter.write(LINE_SEP);
                        }
                    }

                    txtWriter.write(LINE_SEP);
                }

                txtWriter.write("Total Object Count:" + count);

                AgentMemoryTracker.logger.info("Writing file [" + (logFile.getParent()) + "/" + logFile.getName() + "] Total objects [" + count + "]");
                txtWriter.close();
            }
        } catch (IOException e) {
            // An IOException ends the loop, and its stack trace goes to the agent console.
            e.printStackTrace(Console.out());
        } finally {
            entered.remove();
        }
    }

    /**
     * Replaces each character outside a-z, A-Z and 0-9 with an underscore so the thread key can
     * serve as a directory name; "pool-1 thread-5-42" becomes "pool_1_thread_5_42".
     */
    private String cleanupThreadName(String threadName) {
        for (char c : threadName.toCharArray()) {
            if (
                    ((c >= 'a') && (c <= 'z')) ||
                            ((c >= 'A') && (c <= 'Z')) ||
                            ((c >= '0') && (c <= '9'))

                    ) {
            } else {
                threadName = threadName.replace(c, '_');
            }
        }
        return threadName;
    }
}
