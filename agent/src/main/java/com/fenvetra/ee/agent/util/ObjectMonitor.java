package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that watches registered objects and periodically logs those that have stayed alive
 * longer than a threshold, together with a count of monitored objects per class.
 */
public class ObjectMonitor {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.agentleak.ObjectMonitor");
    //
    // Default values (poll frequency and hang detection in seconds)
    //
    private static final long DEFAULT_POLL_FREQUENCY = 60L;
    private static final long DEFAULT_HANG_DETECT = 120L;
    private static final long DEFAULT_MAX_LOG_PER_MONITORED_OBJECT = 5L;

    // System Property keys
    private static final String POLL_FREQUENCY_PROP = "appdynamics.object.monitor.poll.frequency";
    private static final String HANG_DETECT_PROP = "appdynamics.object.monitor.hang.detect";
    private static final String MAX_LOG_PER_MONITORED_OBJECT_PROP = "appdynamics.object.monitor.max_log";

    /**
     * The properties are given in seconds and converted to milliseconds; a missing or unparsable
     * value falls back to the default.
     */
    private long pollFrequency = 1000L * StringOperations.safeParseLong(SystemUtils.getProperty(POLL_FREQUENCY_PROP), DEFAULT_POLL_FREQUENCY);
    private long hangDetect = 1000L * StringOperations.safeParseLong(SystemUtils.getProperty(HANG_DETECT_PROP), DEFAULT_HANG_DETECT);
    private long maxLogPerObject = StringOperations.safeParseLong(SystemUtils.getProperty(MAX_LOG_PER_MONITORED_OBJECT_PROP), DEFAULT_MAX_LOG_PER_MONITORED_OBJECT);

    /**
     * Volatile so the unsynchronized check in getInstance sees a fully built instance.
     */
    private static volatile ObjectMonitor instance;

    private volatile boolean isMonitoring;
    /**
     * Keyed by the object itself, so registered objects stay reachable until monitoring stops.
     */
    private final AdaptableConcurrentHashMap<IMonitoredObject, MonitoredObjectInfo> mapOfMonitoredObjects = new AdaptableConcurrentHashMap<IMonitoredObject, MonitoredObjectInfo>();
    private volatile ObjectMonitorThread thread;

    /**
     * This inner class wraps a monitored object and gives us additional information
     */
    private class MonitoredObjectInfo {
        long timeCreated;
        int numTimesLogged;

        MonitoredObjectInfo() {
            this.timeCreated = System.currentTimeMillis();
        }
    }

    private class ObjectMonitorThread extends Thread {
        ObjectMonitorThread() {
            super("ADObjectMonitor");
            // Make our thread not interfere with VM exiting in any way
            setDaemon(true);
        }

        public void run() {
            ObjectMonitor.this.run();
        }
    }

    /**
     * Get the ObjectMonitor singleton instance
     */
    public static ObjectMonitor getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists.
        if (instance == null) {
            getInstanceSync();
        }
        return instance;
    }

    private static synchronized ObjectMonitor getInstanceSync() {
        if (instance == null) {
            instance = new ObjectMonitor();
        }
        return instance;

    }

    private ObjectMonitor() {

    }

    /**
     * Method run in dedicated ObjectMonitor thread to periodically log monitored object information.
     * Most of the time this method will be asleep in a wait().
     */
    void run() {
        long cycleNum = 0;
        try {
            while (true) {
                // The monitor will be notified when the user stops this object monitor.
                // It will then come out of the wait() and it will realize that isMonitoring
                // is false and will stop this thread.
                synchronized (this) {
                    // Skipping the wait when already stopped avoids blocking a full poll interval
                    // after a notify that came before this thread reached wait.
                    if (isMonitoring) {
                        wait(pollFrequency);
                    }
                    if (!isMonitoring) {
                        return;
                    }
                }

                // One cycle in ten is major: for example cycles 10 and 20 log every old object,
                // ignoring the per-object limit.
                cycleNum++;
                // Every so often, we log everything regardless of how many times it has been logged before.
                boolean majorCycle = ((cycleNum % 10) == 0);
                if (majorCycle) {
                    logger.info("This is a major ObjectMonitor cycle");
                }

                // During the major cycles, we log every long-lived object. In the minor cycles, we only log an object until it has been logged the max # of times allowed.
                Map<String, Integer> classNameCountMap = new HashMap<String, Integer>();
                long currentTime = System.currentTimeMillis();
                for (Map.Entry<IMonitoredObject, MonitoredObjectInfo> nextEntry : mapOfMonitoredObjects.entrySet()) {
                    IMonitoredObject object = nextEntry.getKey();
                    MonitoredObjectInfo info = nextEntry.getValue();

                    // If this is a major cycle, then we always print the object
                    // Otherwise, we only print the object if we haven't logged it the max # of times allowed.
                    if (majorCycle || info.numTimesLogged < maxLogPerObject) {
                        long timeAlive = currentTime - info.timeCreated;
                        if (timeAlive >= hangDetect) {
                            // The object decides whether it is still worth logging; the time
                            // threshold alone is not enough.
                            if (object.shouldLogIfStillAlive()) {
                                logger.info(String.format("\n\nThe following object has been alive for %d seconds:\n%s", timeAlive / 1000L, object.getLogStringIfStillAlive()));
                                info.numTimesLogged++;
                            }
                        }
                    }
                    // Count every monitored object by its class.
                    String className = object.getClass().getName();
                    Integer countForClass = classNameCountMap.get(className);
                    if (countForClass == null) {
                        countForClass = 1;
                    } else {
                        countForClass = countForClass + 1;
                    }
                    classNameCountMap.put(className, countForClass);
                }
                if (classNameCountMap.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n\nCount of monitored objects by class:");
                    for (Map.Entry<String, Integer> nextEntry : classNameCountMap.entrySet()) {
                        sb.append(String.format("\n    %s = %d", nextEntry.getKey(), nextEntry.getValue()));
                    }
                    logger.info(sb.toString());
                } else {
                    logger.info("There are no monitored objects");
                }
            }
        } catch (InterruptedException e) {
            // Interruption ends monitoring for good, but isMonitoring stays true, so
            // startMonitoring will not start a new thread.
            logger.error(e.toString(), e);
        }
    }

    /**
     * Register an object to be monitored.
     * Does nothing if we aren't doing monitoring.
     */
    public synchronized void register(IMonitoredObject monitoredObject) {
        // Objects registered before startMonitoring are dropped, not queued.
        if (isMonitoring) {
            mapOfMonitoredObjects.put(monitoredObject, new MonitoredObjectInfo());
        }
    }

    /**
     * Only starts monitoring if it isn't already started.
     */
    public synchronized void startMonitoring() {
        if (!isMonitoring) {
            isMonitoring = true;
            thread = new ObjectMonitorThread();
            thread.start();
        }
    }

    /**
     * Only stops monitoring if it is already started.
     */
    public synchronized void stopMonitoring() {
        if (isMonitoring) {
            // Clearing the flag before notify lets the woken thread see it and return.
            isMonitoring = false;
            notify();
            // Every registration is discarded, so after a restart monitoring begins with no
            // objects.
            mapOfMonitoredObjects.clear();
            thread = null;
        }
    }
}
