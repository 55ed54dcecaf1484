/*
 * Attaches a GCEventTracker as a notification listener to each garbage collector MXBean of the
 * running JVM and keeps the trackers in a static map keyed by bean name so they can later be
 * removed. Registration always removes earlier listeners first, so calling it again replaces
 * trackers instead of stacking duplicates. Only HotSpot or OpenJDK JVMs at version 1.7 or above
 * get listeners; any other JVM only logs a warning.
 */
package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCEventPublisher;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCUtility;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.JvmType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.system.SystemUtils;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.management.NotificationEmitter;

public class GCVisibilityInitializer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.Java17AgentService.GCVisibilityInitializer");

    /**
     * Shared by register, unregister and getGcEventTrackers; holds one tracker per bean name that
     * was registered without error.
     */
    private static HashMap<String, GCEventTracker> gcEventTrackers = new HashMap<String,GCEventTracker>();

    public static void registerGCListenersPerMBean(IMetricHandler metricHandler, JvmType jvmType, Double jvmVersion){
        // Unregister if we have registered listeners before.
        unregisterGCListenersPerMBean();

        // Example: OPENJDK with version 17.0 passes; HOTSPOT with 1.6, or any other JvmType, takes
        // the warning branch.
        if (!((jvmType == JvmType.HOTSPOT || jvmType == JvmType.OPENJDK) && (jvmVersion >= 1.7)) ) {
            logger.warn("Encountered jvm of type = [ " + SystemUtils.getProperty("java.vm.name") + " ] , version = " + jvmVersion + " which does not support inprocess gc visibility");
        } else {
            logger.info("Registering listeners for GC events ");
            
            List<GarbageCollectorMXBean> gcbeans= ManagementFactory.getGarbageCollectorMXBeans();

            for (GarbageCollectorMXBean gcbean : gcbeans) {
                try {
                    String gcbeanName= gcbean.getName();

                    List<GCEventPublisher> publisher= GCUtility.getGCEventPublisherByMBeanName(gcbeanName,metricHandler);
                    // A null publisher list means GCUtility returned no publisher for this
                    // collector name, so that bean gets no listener.
                    if(publisher != null){
                        GCEventTracker tracker= new GCEventTracker(publisher);
                        NotificationEmitter emitter= (NotificationEmitter) gcbean;

                        // With a null filter and handback, every notification from the bean
                        // reaches the tracker, which itself ignores types other than GC
                        // notifications.
                        emitter.addNotificationListener(tracker,null,null);
                        gcEventTrackers.put(gcbeanName,tracker);
                    }
                    else
                        logger.warn("Cannot find the event publisher for the gc type = "+ gcbeanName);
                }
                catch (Exception e) {
                    // Caught per bean, so one failing collector does not stop registration of the
                    // others.
                    logger.error("Exception in registering the GC listeners ",e);
                }
            }
        }

        return;
    }

    public static void unregisterGCListenersPerMBean(){
        // Walks the JVM's current beans and removes only the trackers stored under their names.
        List<GarbageCollectorMXBean> gcbeans= ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            String gcbeanName= gcbean.getName();

            GCEventTracker tracker = gcEventTrackers.get(gcbeanName);
            try {
                if(tracker != null){
                    NotificationEmitter emitter = (NotificationEmitter)gcbean;
                    emitter.removeNotificationListener(tracker);
                }
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.error("Exception in unregistering the GC listeners ", e);
                }
            }
        }
        // The map is cleared even for names whose removal failed or whose bean is no longer
        // listed.
        gcEventTrackers.clear();
    }

    public static Collection<GCEventTracker> getGcEventTrackers() {
        // A read-only view over the map values, so it reflects later registration or clearing
        // rather than being a snapshot.
        return Collections.unmodifiableCollection(gcEventTrackers.values());
    }
}
