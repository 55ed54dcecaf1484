/*
 * Exposes heap usage and minor/major garbage collection counts and times from the platform
 * management beans. Two static name sets classify collectors. The constructor scans the JVM's
 * GarbageCollectorMXBeans once per set and keeps the first bean whose name is in that set, and
 * initGCBeans adds names and repeats both scans. GC getters return -1, and heap usage returns
 * null, when no bean was found; isMinorGCBeanNull and isMajorGCBeanNull let callers check this
 * first. The name sets are static, so names added through one instance are seen by every instance.
 */
package com.fenvetra.ee.agent.appagent.management.memory;

import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryUsageProvider implements IMemoryUsageProvider {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.management.memory.MemoryUsageGenerator");

    private MemoryMXBean memoryBean;
    /**
     * Null when no collector name matched minorCollectionBeanNames or the lookup threw; the minor
     * getters then return -1.
     */
    protected GarbageCollectorMXBean minorCollectionBean;
    protected GarbageCollectorMXBean majorCollectionBean;

    // A minor collection is a GC that occurs exclusively on the young generation of the java heap
    //  Set of minor collection beans for various GC's in which young generation is collected.
    protected final static Set<String> minorCollectionBeanNames = new HashSet<String>();
    // A major collection is a GC that occurs exclusively on the old generation of the java heap
    // Set of major collection beans for various GC's in which old generation is collected.
    protected final static Set<String> majorCollectionBeanNames = new HashSet<String>();

    static {
        // Pre-populate minor and major collection bean names
        minorCollectionBeanNames.add("Copy");
        majorCollectionBeanNames.add("MarkSweepCompact");

        // Matching uses String.equals, so each entry must be a collector's getName() exactly, with
        // the same case and spacing.
        minorCollectionBeanNames.add("ParNew");
        minorCollectionBeanNames.add("PS Scavenge");
        majorCollectionBeanNames.add("ConcurrentMarkSweep");
        majorCollectionBeanNames.add("PS MarkSweep");

        minorCollectionBeanNames.add("G1 Young Generation");
        majorCollectionBeanNames.add("G1 Old Generation");

        minorCollectionBeanNames.add("Garbage collection optimized for throughput Young Collector");
        minorCollectionBeanNames.add("Garbage collection optimized for short pausetimes Young Collector");
        majorCollectionBeanNames.add("Garbage collection optimized for throughput Old Collector");
        majorCollectionBeanNames.add("Garbage collection optimized for short pausetimes Old Collector");


        minorCollectionBeanNames.add("scavenge");
        minorCollectionBeanNames.add("partial gc");
        majorCollectionBeanNames.add("J9 GC");
        majorCollectionBeanNames.add("global");
        majorCollectionBeanNames.add("global garbage collect");
        // This name goes into the minor set, so that collector's counts and times are reported
        // through the minor getters.
        minorCollectionBeanNames.add("ZGC Cycles");
    }

    @Inject
    public MemoryUsageProvider() {
        // Unlike the GC lookups, this call is not wrapped in a catch, so an exception here
        // propagates out of the constructor.
        memoryBean = ManagementFactory.getMemoryMXBean();
        minorCollectionBean = getMinorCollectionBean();
        majorCollectionBean = getMajorCollectionBean();
    }

    /**
     * Merges extra collector names into the shared static sets, skipping null arguments, then
     * re-runs both scans and replaces the current beans. Names are only ever added, and a rescan
     * that matches nothing sets a bean back to null. For example, passing a set that holds the
     * exact name the JVM reports for its young collector makes getMinorGCCount return that bean's
     * count instead of -1.
     */
    public void initGCBeans(Set<String> minorGCBeanNames, Set<String> majorGCBeanNames) {
        if (minorGCBeanNames != null) {
            minorCollectionBeanNames.addAll(minorGCBeanNames);
        }
        if (majorGCBeanNames != null) {
            majorCollectionBeanNames.addAll(majorGCBeanNames);
        }
        minorCollectionBean = getMinorCollectionBean();
        majorCollectionBean = getMajorCollectionBean();
    }



    /**
     * Returns the matched minor bean's collection count, or -1 when no bean matched.
     * GarbageCollectorMXBean itself also returns -1 when the count is undefined.
     */
    public long getMinorGCCount() {
        long lReturn = -1;
        if (minorCollectionBean != null) {
            lReturn = minorCollectionBean.getCollectionCount();
        }
        return lReturn;
    }

    public long getMajorGCCount() {
        long lReturn = -1;
        if (majorCollectionBean != null) {
            lReturn = majorCollectionBean.getCollectionCount();
        }
        return lReturn;
    }

    /**
     * Returns the accumulated collection time the bean reports, which the management API gives in
     * milliseconds, or -1 when there is no bean.
     */
    public long getMinorGCTime() {
        long lReturn = -1;
        if (minorCollectionBean != null) {
            lReturn = minorCollectionBean.getCollectionTime();
        }
        return lReturn;
    }

    public long getMajorGCTime() {
        long lReturn = -1;
        if (majorCollectionBean != null) {
            lReturn = majorCollectionBean.getCollectionTime();
        }
        return lReturn;
    }



    /**
     * Returns null only when memoryBean is null; otherwise returns a fresh snapshot from the
     * platform MemoryMXBean.
     */
    public MemoryUsage getHeapMemoryUsage() {
        MemoryUsage returnObject = null;
        if (memoryBean != null) {
            returnObject = memoryBean.getHeapMemoryUsage();
        }
        return returnObject;
    }


    /**
     * Walks the platform collector beans in order and checks each one against every minor name.
     * The labeled break ends both loops at the first hit, so when several collectors match, the
     * earliest in the platform list wins.
     */
    private GarbageCollectorMXBean getMinorCollectionBean() {
        GarbageCollectorMXBean returnBean = null;
        try {

            StringBuilder gcBeanNames = new StringBuilder();
            List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
            GC_BEANS:
            for (GarbageCollectorMXBean bean : beans) {
                // This text only feeds the warning below, which is logged only when nothing
                // matched; at that point it lists every collector name, each followed by a comma
                // and a space.
                gcBeanNames.append(bean.getName()).append(", ");
                for (String beanName : minorCollectionBeanNames) {

                    if (bean.getName().equals(beanName)) {
                        logger.info("Identified minor collection bean :" + bean.getName());
                        returnBean = bean;
                        break GC_BEANS;
                    }
                }
            }
            if (returnBean == null) {
                logger.warn("Current JVM GC MX Beans - " + gcBeanNames.toString() + " not registered with Management Service." +
                        "Please add the appropriate minor collection bean name to Management config");
            }

        } catch (Throwable t) {
            // Any Throwable, including an Error, leaves the bean null, so the minor getters report
            // -1 instead of failing.
            logger.warn("Error in getting minor collection bean handle, minor gc metrics will not be reported", t);
            returnBean = null;
        }

        return returnBean;
    }


    /**
     * Runs the same scan as getMinorCollectionBean, but against majorCollectionBeanNames. The two
     * lookups are independent, so one collector would be picked for both if its name were in both
     * sets.
     */
    private GarbageCollectorMXBean getMajorCollectionBean() {
        GarbageCollectorMXBean returnBean = null;
        try {

            StringBuilder gcBeanNames = new StringBuilder();
            List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
            GC_BEANS:
            for (GarbageCollectorMXBean bean : beans) {
                gcBeanNames.append(bean.getName()).append(", ");
                for (String beanName : majorCollectionBeanNames) {

                    if (bean.getName().equals(beanName)) {
                        logger.info("Identified major collection bean :" + bean.getName());
                        returnBean = bean;
                        break GC_BEANS;
                    }
                }
            }
            if (returnBean == null) {
                logger.warn("Current JVM GC MX Beans - " + gcBeanNames.toString() + " not registered with JMX Service."
                        + "Please add the appropriate major collection bean name to to Management config");
            }

        } catch (Throwable t) {
            logger.warn("Error in getting major collection bean handle, major gc metrics will not be reported", t);

            returnBean = null;
        }

        return returnBean;
    }



    /**
     * Lets callers tell a missing minor bean apart from a -1 that the bean itself returns.
     */
    public boolean isMinorGCBeanNull() {
        return (this.minorCollectionBean == null);
    }

    public boolean isMajorGCBeanNull() {
        return (this.majorCollectionBean == null);
    }
}
