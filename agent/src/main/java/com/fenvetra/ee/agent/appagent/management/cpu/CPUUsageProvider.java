/*
 * Reads this process's CPU time by reflectively calling a getter on the platform
 * OperatingSystemMXBean, because the standard interface declares no such method. The constructor
 * picks the getter once, based on the VM vendor, makes it callable and sets the availability flag.
 * getCPUTimeinNanos then invokes that getter on each call. Any failure during setup leaves the
 * flag false, and a failure on a later read clears it, so from then on reads return 0.
 */
package com.fenvetra.ee.agent.appagent.management.cpu;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import dagger.CustomImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class CPUUsageProvider {

    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.CPUUsageProvider");

    private final OperatingSystemMXBean osMXBean;
    /**
     * Chosen in the constructor and still null when the bean is missing; it is only invoked while
     * cpuUsageDataAvailable is true.
     */
    protected Method processCPUCounterMethod = null;

    /**
     * Set true only after a getter has been found and made accessible; the first failed invoke in
     * getCPUTimeinNanos clears it for good.
     */
    private boolean cpuUsageDataAvailable = false;

    @Inject
    public CPUUsageProvider() {
        this.osMXBean = getOsMXBean();

        if (this.osMXBean == null) {
            logger.info("Operating system mx bean is null, we cannot gather CPU usage.");
            // Returning here leaves the method null and the flag false, so getCPUTimeinNanos
            // returns 0.
            return;
        }

        String vendorName = getVmVendor();
        try {
            //IBM JVM's have this special method for finding CPU times.
            if (vendorName.startsWith("IBM")) {
                // When the vendor string starts with that prefix, the nanosecond getter is tried
                // first and the plain getter is the fallback. If the fallback is also absent, the
                // outer catch leaves CPU data unavailable.
                try {
                    this.processCPUCounterMethod = getGetProcessCpuTimeMethod("getProcessCpuTimeByNS");
                } catch (NoSuchMethodException nsme) {
                    logger.debug("Not using getProcessCpuTimeByNS method");
                    this.processCPUCounterMethod = getGetProcessCpuTimeMethod("getProcessCpuTime");
                }
            } else {
                this.processCPUCounterMethod = getGetProcessCpuTimeMethod("getProcessCpuTime");
            }
            // Needed because the bean's runtime class may not be public, and reflective invoke on
            // it would fail without this; on Java 9+ its package is opened to the agent first.
            AgentReflectionUtility.obtainAccessToClass(this.processCPUCounterMethod.getDeclaringClass());
            this.processCPUCounterMethod.setAccessible(true);
            this.cpuUsageDataAvailable = true;
            logger.debug("Using " + this.processCPUCounterMethod.getName() + "to get Process Cpu Time");
        } catch (Exception e) {
            logger.info("Process CPU Time not available for this JVM for Vendor " + System.getProperty("java.vm.vendor"));
        }
    }

    /**
     * Any Throwable from the platform call is logged and turned into null, which the constructor
     * treats as having no CPU data.
     */
    OperatingSystemMXBean getOsMXBean() {
        try {
            return ManagementFactory.getOperatingSystemMXBean();
        } catch (Throwable t) {
            logger.error("Unable to get Operating System MX Bean", t);
        }
        return null;
    }

    protected String getVmVendor() {
        return System.getProperty("java.vm.vendor").trim();
    }

    /**
     * Looks the name up as a public no-argument method on the bean's runtime class rather than on
     * the OperatingSystemMXBean interface, so vendor-specific getters can be found. Throws
     * NoSuchMethodException when that class has no such method.
     */
    protected Method getGetProcessCpuTimeMethod(String getProcessCpuTimeMethodName) throws NoSuchMethodException {
        return osMXBean.getClass().getMethod(getProcessCpuTimeMethodName, Types.EMPTY_CLASS_ARRAY);
    }

    public boolean isCpuUsageDataAvailable() {
        return this.cpuUsageDataAvailable;
    }

    /**
     * Returns whatever the chosen getter reports, or 0 when data is unavailable or the call fails.
     * The first exception turns the flag off, so later calls return 0 without retrying.
     */
    public long getCPUTimeinNanos() {
        if (cpuUsageDataAvailable) {
            try {
                // Unboxing throws if the getter returns null or a non-Long value; the catch below
                // handles that the same way as an invoke failure.
                return (Long) processCPUCounterMethod.invoke(osMXBean);
            } catch (Exception e) {
                logger.warn("Error getting process CPU time", e);
                cpuUsageDataAvailable = false;
            }
        }
        return 0L;
    }
}
