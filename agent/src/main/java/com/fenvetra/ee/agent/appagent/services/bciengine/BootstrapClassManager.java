package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responsible for keeping track of bootstrap classes, making sure they can be found.
 * The classes are collected from the Instrumentation object (getAllLoadedClasses()), keeping those whose
 * class loader is null. Classes reported through newBootstrapClassLoaded() are added by name and resolved
 * on first lookup.
 * <p/>
 * The map is cleared when it has not been referenced for a while and rebuilt on the next lookup.
 */
public class BootstrapClassManager implements IBootstrapClassManager {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BootstrapClassManager");
    /**
     * Maps a class name to its Class object, or to THIS_CLASS as a marker for a name reported but
     * not yet resolved.
     */
    private final ConcurrentHashMap<String, Class<?>> mapOfKnownBootstrapClassNames;
    private static final Class<?> THIS_CLASS = BootstrapClassManager.class;
    private final Instrumentation instrumentation;
    // Time without lookups after which the map is cleared
    private static final long PURGE_MAP_AFTER = 300000L; //5 minutes
    /**
     * Written by every lookup without locking; the maintenance task reads it to decide whether the
     * map has gone idle.
     */
    private volatile long timeMapLastReferenced;
    /**
     * True while the map is empty and must be rebuilt before the next lookup; starts true so the
     * constructor fills it.
     */
    private volatile boolean mapHasBeenPurged;
    /**
     * Guards against scheduling more than one maintenance task at a time.
     */
    private volatile boolean maintenanceTaskScheduled;
    private final MaintenanceTask maintenanceTask;
    private final IAgentScheduledExecutorService scheduler;
    private final IBCIEngineInfoProvider infoProvider;
    private final BootStrapClassLoaderProxy bootStrapClassLoaderProxy;

    BootstrapClassManager(Instrumentation instrumentation,
                          IBCIEngineService bciEngine,
                          IAgentScheduledExecutorService scheduler,
                          BootStrapClassLoaderProxy bootStrapClassLoaderProxy)
    {
        this.instrumentation = instrumentation;
        this.infoProvider = bciEngine.getInfoProvider();
        this.scheduler = scheduler;
        this.bootStrapClassLoaderProxy = bootStrapClassLoaderProxy;
        maintenanceTask = new MaintenanceTask();
        mapOfKnownBootstrapClassNames = new ADConcurrentHashMap<String, Class<?>>();
        mapHasBeenPurged = true;
        // Fills the map at construction, so the first lookup does not pay for the full class scan.
        refreshSet();
    } // BootstrapClassManager


    public void newBootstrapClassLoaded(String className)
    {
        // THIS_CLASS is a marker; the real Class object is looked up in getClass()
        mapOfKnownBootstrapClassNames.put(className, THIS_CLASS);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Class \"%s\" added to known bootstrap classes", className));
        }
    }

    private void refreshSet() {
        if (logger.isTraceEnabled()) {
            logger.trace("refreshSet() is running");
        }
        // We just let one thread through the synchronized block, later calls will fall through without doing anything. 
        Class<?>[] allClassArray = instrumentation.getAllLoadedClasses();
        synchronized (this) {
            // A thread that finds the flag already cleared skips the rebuild, because another
            // thread has done it.
            if (mapHasBeenPurged == true)
            {
                for (Class<?> nextClass : allClassArray)
                {
                    {
                        // The array returned by the JVM may contain null slots; they are skipped
                        // rather than dereferenced.
                        if (nextClass == null) {
                            logger.debug("Empty slot in all classes array for JVM");
                        }
                        else if (nextClass.getClassLoader() == null) {
                            mapOfKnownBootstrapClassNames.put(nextClass.getName(), nextClass);
                            if (logger.isTraceEnabled()) {
                                logger.trace(String.format("Discovered bootstrap class %s", nextClass.getName()));
                            }
                        }
                    }
                }
                // The flag is cleared only once every bootstrap class is in the map
                mapHasBeenPurged = false;
                // Counts the rebuild as a reference so the new map is not purged by a task that
                // was already due.
                timeMapLastReferenced = System.currentTimeMillis();
                scheduleMaintenanceTask();
                // Wake threads waiting on this manager
                notifyAll();
            }
        }
        // Counted on every call, including those that found the map already rebuilt and did
        // nothing.
        if (infoProvider != null)
            infoProvider.incrementNumberOfBootstrapRefreshes(1);
    } // refreshSet()

    private synchronized void scheduleMaintenanceTask() {
        if (maintenanceTaskScheduled == false) {
            scheduler.schedule(maintenanceTask, PURGE_MAP_AFTER, AgentTimeUnit.MILLISECONDS);
            maintenanceTaskScheduled = true;
        }
    }

    /**
     * Looks up a bootstrap class by name, rebuilding the map first if it has been purged.
     * @param className class for which we are looking.
     * @return  The Class object if it is found, null if it is not found.
     */
    public Class<?> getClass(String className) {
        boolean traceEnabled = logger.isTraceEnabled();
        if (traceEnabled) {
            logger.trace(String.format("getClass() called for %s", className));
        }
        Class<?> returnClass;
        // Recorded before the purge check so a concurrent maintainMap() sees recent use and keeps
        // the map.
        timeMapLastReferenced = System.currentTimeMillis();
        if (mapHasBeenPurged)
            refreshSet();
        // The map may be purged between the refresh and this get, in which case the lookup misses
        // and returns null.
        returnClass = mapOfKnownBootstrapClassNames.get(className);
        // A marker entry means the name was reported by newBootstrapClassLoaded() but the Class
        // object is not resolved yet.
        if (returnClass == THIS_CLASS) {
            // We don't know the class, this is a marker object we put in
            try {
                returnClass = bootStrapClassLoaderProxy.findBootstrapClassWithReflection(className);
                if (returnClass !=  null) {
                    // Replaces the marker so later lookups skip reflection.
                    mapOfKnownBootstrapClassNames.put(className, returnClass);
                } else {
                    logger.error("BSCM.getClass() unable to locate class" + className);

                }
            }
            catch (ClassNotFoundException e) {
                logger.error(String.format("%s caught trying to locate class %s", e, className), e);
                returnClass = null;
                // Remove the marker object
                mapOfKnownBootstrapClassNames.remove(className);
            } catch (Exception ex) {
                logger.error("BSCM.getClass() exception on locating class"+className, ex);
                returnClass = null;
            }
        }
        if (infoProvider != null) {
            if (returnClass != null) {
                infoProvider.incrementNumberOfBootstrapClassLookups(1);
            } else {
                infoProvider.incrementNumberOfBootstrapClassLoadMisses(1);
            }
        }
        if (traceEnabled) {
            if (returnClass == null) {
                logger.trace(String.format("Could not find class object for %s",
                        className));
            }
            else {
                logger.trace(String.format("Found class object for %s",
                        className));
            }
        }
        return returnClass;
    }

    /**
     * Runs on the scheduler. It clears the map only after more than PURGE_MAP_AFTER ms (5 minutes)
     * with no lookup, e.g. last used at t=0 and checked at t=300001.
     */
    synchronized void maintainMap() {
        if ((mapHasBeenPurged == false) && (System.currentTimeMillis() - timeMapLastReferenced) > PURGE_MAP_AFTER) {
            mapOfKnownBootstrapClassNames.clear();
            if (logger.isDebugEnabled()) {
                logger.debug("mapOfKnownBootstrapClassNames was cleared");
            }
            mapHasBeenPurged = true;
        }
        // Allow others to start the task again
        maintenanceTaskScheduled = false;
        // Rescheduled only while the map still holds data; once purged, the next refreshSet()
        // schedules it again.
        if (mapHasBeenPurged == false) {
            // run it again
            scheduleMaintenanceTask();
        }
    }

    /**
     * If the class (as specified by class package with slash separators such as java/lang/String)
     * is a bootstrap class and has been loaded, then it is returned. Otherwise a ClassNotFoundException
     * is thrown.
     *
     * @param className name of class, with internal format using slashes instead of dots
     * @return Class object for this class
     * @throws ClassNotFoundException if class has not been loaded yet
     */
    @Override
    public Class<?> getBootstrapClassIfLoaded(String className) throws ClassNotFoundException {
        // Converts internal names to dotted form, e.g. java/lang/String to java.lang.String, since
        // the map is keyed by Class.getName().
        className = className.replace("/", ".");
        Class<?> returnClass = getClass(className);
        if (returnClass == null) {
            throw new ClassNotFoundException(String.format("Unable to find bootstrap class %s", className));
        }
        return returnClass;
    }

    private class MaintenanceTask implements IAgentRunnable {
        MaintenanceTask() {
        }

        @Override
        public void run() {
            BootstrapClassManager.this.maintainMap();
        }
    }

} // BootstrapClassManager
