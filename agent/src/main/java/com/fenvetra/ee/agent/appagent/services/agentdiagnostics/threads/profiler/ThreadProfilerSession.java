/*
 * Samples every live JVM thread on a daemon thread and writes per-thread trace files for state
 * changes and running stacks. reset builds a fresh timestamped directory, closes the existing
 * loggers and starts a profiler thread whose loop runs while initialized holds. The controller
 * stops that loop by clearing the flag. Each thread that is not excluded gets a ThreadSession,
 * kept in a map keyed by Thread, pairing its FileThreadLogger with the last state seen. The map,
 * the flag, the ignore list and the interval are shared between the caller's thread and the
 * profiler thread.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler;

import com.fenvetra.ee.agent.util.io.Console;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadProfilerSession implements Runnable{

    public static final String APPDYNAMICS_PREFIX = "AppDynamics";
    private static Set<String> systemThreads = new HashSet<String>();
    static {
        systemThreads.add("Signal");
        systemThreads.add("Reference Handler");
        systemThreads.add("Finalizer");
        systemThreads.add("Poller Sun");
    }
    public static final String DATE_FORMAT = "yyyy_MM_dd__hh_mm_ss";
    public static final String THREAD_PROFILER_DIR = "thread_activity_";
    /**
     * A concurrent map, because reset clears it from the caller's thread while the profiler thread
     * may be iterating it; that iteration does not throw ConcurrentModificationException.
     */
    private Map<Thread, ThreadSession> threadLoggers;
    /**
     * volatile, so a change made on the controller's thread is seen by the running loop at its
     * next check.
     */
    private volatile boolean initialized;
    private String threadProfileDirPath;
    private volatile String[] ignorePrefixList;

    private AtomicInteger sleepInterval;
    private static final int DEFAULT_SLEEP_MILLIS = 2;

    public ThreadProfilerSession() {
        threadLoggers = new ConcurrentHashMap<Thread, ThreadSession>();
        sleepInterval = new AtomicInteger(2);
    }

    public void reset(String logsDir) {
        Thread.dumpStack();

        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        String formattedTime = formatter.format(today);

        threadProfileDirPath = logsDir + File.separator + THREAD_PROFILER_DIR + formattedTime;
        closeThreadLoggers();
        File threadProfileDir = new File(threadProfileDirPath);
        // mkdir creates only the last path element, so logsDir must already exist. It also returns
        // false if the directory is already there, for example after a second reset within the
        // same formatted second. In either case initialized is cleared, and the thread started
        // below exits its loop at once.
        boolean create = threadProfileDir.mkdir();
        if (!create || !threadProfileDir.canRead() || !threadProfileDir.canWrite()) {
            initialized = false;
        }
        Thread profilerThread = new Thread(this);
        profilerThread.setDaemon(true);
        profilerThread.start();
    }

    public void run() {
        try{
            this.profile();
        }
        catch(Throwable e)
        {
            e.printStackTrace(Console.out());
        }
    }
    public void profile() {
        // Only a thread already in the map is ever logged, and entries are removed and their writers
        // closed only by reset or when this loop stops, so dead threads' writers stay open until then.
        while (initialized) {
            // Each pass snapshots all threads, skips excluded names, creates a logger the first
            // time a thread is seen, then logs. A thread first seen while RUNNABLE gets three
            // entries in one pass: a change line from null to RUNNABLE, a stack summary, and a
            // second stack summary from the RUNNABLE check below.
            Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
            for (Thread thread : allThreads.keySet()) {
                if (!excludeThread(thread))  {
                    if (!threadLoggers.containsKey(thread)) {
                        Console.out().println("added to thread logger >>>>>"+thread);
                        threadLoggers.put(thread, new ThreadSession(new FileThreadLogger(thread.getName(), threadProfileDirPath)));
                    }

                    ThreadSession threadSession = threadLoggers.get(thread);
                    if (threadSession.getCurrentState() != thread.getState()) {
                        threadSession.getThreadLogger().logStateChange(threadSession.getCurrentState(), thread.getState());
                        threadSession.setCurrentState(thread.getState());

                        threadSession.getThreadLogger().logStackForCurrentThread(thread);
                    }

                    if ( thread.isAlive() && thread.getState() == Thread.State.RUNNABLE) {
                        threadSession.getThreadLogger().logStackForCurrentThread(thread);
                    }
                }

            }
            //sleep
            sleep();
        }
        // Reached only after initialized turns false; closes every writer and empties the map.
        closeThreadLoggers();
    }

    private void closeThreadLoggers() {
        for (ThreadSession threadSession : threadLoggers.values()) {
            threadSession.getThreadLogger().close();
        }
        threadLoggers.clear();
    }

    private boolean excludeThread(Thread thread) {

        // The checks run in order and the first match excludes the thread. The second prefix is
        // needed because "AD Thread Pool-1" does not start with "AD Thread-". The system set holds
        // prefixes, so "Signal" also excludes a thread named "Signal Dispatcher".
        if (thread.getName().startsWith("AD Thread-")) {
            return true;
        }
        if (thread.getName().startsWith("AD Thread Pool-")) {
            return true;
        }
        if (thread.getName().startsWith(APPDYNAMICS_PREFIX)) {
            return true;
        }
        if (ignorePrefixList != null && ignorePrefixList.length != 0) {
            for ( String ignorePrefix : ignorePrefixList) {
                if (thread.getName().startsWith(ignorePrefix)) {
                    return true;
                }
            }
        }
        for (String ignoreSystemPrefix : systemThreads) {
            if (thread.getName().startsWith(ignoreSystemPrefix)) {
                return true;
            }
        }
        return false;
    }
    private void sleep() {
        try {
            // An interval of zero falls back to DEFAULT_SLEEP_MILLIS. A negative interval makes
            // Thread.sleep throw IllegalArgumentException, which is printed, and the loop
            // continues with no pause.
            if (sleepInterval.get() !=0 ) {
                Thread.sleep(sleepInterval.get());
            } else {
                Thread.sleep(DEFAULT_SLEEP_MILLIS);
            }
        } catch(Exception e) {
            e.printStackTrace(Console.out());
        }
    }

    public void setIgnorePrefix(String[] ignorePrefixList) {
        this.ignorePrefixList = ignorePrefixList;
    }

    public void setSleepInterval(int sleepInterval) {
        this.sleepInterval.set(sleepInterval);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
