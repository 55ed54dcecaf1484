/*
 * Registers MBean objects with a JMX MBeanServer, but holds back every registration until a
 * configured delay after construction has elapsed. Calls made before then are queued as
 * PendingRegRequest entries, and one task is scheduled on the agent's global scheduler; when it
 * runs, run() drains the queue back through registerMBean. Once the delay has passed, each
 * registration picks a server by matching the ObjectName's domain against each known server's
 * default domain, falling back to the first server, and caches that choice per domain. The methods
 * that touch the queue, the scheduled future and the domain cache are synchronized on the
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class MBeanRegistrationManager implements IAgentRunnable, IMBeanRegistrationManager {
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.MBeanRegistrationManager");

    /**
     * Being an inner class, it replays the deferred arguments through the enclosing manager's
     * registerMBean; retryPendingRequests invokes it only after the delay has latched as passed,
     * so the replay registers instead of queueing again.
     */
    private class PendingRegRequest {
        private final Object mbeanImplementation;
        private final ObjectName on;

        PendingRegRequest(Object mbeanImplementation, ObjectName on) {
            this.mbeanImplementation = mbeanImplementation;
            this.on = on;
        }

        void attemptToReRegister() {
            registerMBean(mbeanImplementation, on);
        }
    }

    private final long startTime;
    /**
     * Delay in milliseconds, read lazily from configuration; -1 marks it as not yet read.
     */
    private long initialDelayTime = -1;
    /**
     * Latches to true once the delay is seen to have passed and is never reset, so later checks
     * skip the clock.
     */
    private volatile boolean initialDelayPassed;
    private final JMXServiceConfig jmxServiceConfig;

    /**
     * Deferred registrations; null when nothing is waiting, created on the first deferral and
     * detached as a whole when retried.
     */
    private List<PendingRegRequest> pendingRequests;
    /**
     * Non-null while a retry task is scheduled, so further deferrals join the queue without
     * scheduling another task; run() clears it.
     */
    private IAgentScheduledFuture future;

    /**
     * Cache from ObjectName domain to the chosen server, filled on the first successful lookup for
     * each domain.
     */
    private Map<String, MBeanServer> mapOfDomainNameToMBeanServer;
    private MBeanServer[] mbeanServers;

    private final IAgentScheduledThreadPoolExecutor agentGlobalScheduler;

    public MBeanRegistrationManager(JMXServiceConfig jmxServiceConfig, IAgentSchedulerManager schedulerManager) {
        this.jmxServiceConfig = jmxServiceConfig;
        startTime = System.currentTimeMillis();
        agentGlobalScheduler = schedulerManager.getAgentGlobalScheduler();
    }


    @Override
    public synchronized void registerMBean(Object mbeanImplementation, ObjectName on) {

        // Before the delay no MBeanServer is touched; the call is queued and returns normally.
        if (!hasInitialDelayPassed()) {
            queueForLaterRegistration(mbeanImplementation, on);

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Registration of MBean %s with ObjectName %s has been deferred", mbeanImplementation, on));
            }

        } else {
            try {
                MBeanServer mBeanServer = getMBeanServerForObjectName(on);

                if (mBeanServer != null) {
                    mBeanServer.registerMBean(mbeanImplementation, on);
                    logger.info(String.format("MBean %s with ObjectName %s has been registered", mbeanImplementation, on));
                } else {
                    logger.warn(String.format("Unable to find MBeanServer in order to register ObjectName %s", on));
                }
            } catch (Exception e) {
                logger.error(String.format("Exception %S attempting to register ObjectName %s", e, on));
            }
        }

    }

    private synchronized MBeanServer getMBeanServerForObjectName(ObjectName on) {
        if (mapOfDomainNameToMBeanServer == null) {
            mapOfDomainNameToMBeanServer = new HashMap<String, MBeanServer>();
        }

        String domainName = on.getDomain();
        MBeanServer returnMBeanServer = mapOfDomainNameToMBeanServer.get(domainName);

        // Cache miss: for example, ObjectName "com.example:type=Cache" picks the server whose
        // default domain is "com.example", otherwise the first server found.
        if (returnMBeanServer == null) {
            obtainMBeanServers();

            if (mbeanServers != null) {
                for (MBeanServer nextServer : mbeanServers) {
                    if (domainName.equals(nextServer.getDefaultDomain())) {
                        returnMBeanServer = nextServer;
                        break;
                    }
                }

                if (returnMBeanServer == null && mbeanServers.length > 0) {
                    returnMBeanServer = mbeanServers[0];
                }
            }

            // Only a found server is cached, so a lookup that found none is tried again on the
            // next registration.
            if (returnMBeanServer != null) {
                mapOfDomainNameToMBeanServer.put(domainName, returnMBeanServer);
            }
        }

        return returnMBeanServer;
    }

    /**
     * Make a call to a static method findMBeanServer, which should return a list of MBeanServers.
     * If that list is empty, fall back to the platform MBeanServer.
     * Retain the results in a single array.
     */
    MBeanServer[] obtainMBeanServers() {
        // Servers are looked up once; after a non-null result the same array serves all later
        // lookups.
        if (mbeanServers == null) {
            // A null agent id asks MBeanServerFactory for every server created through it; if
            // there are none, the platform server is used alone.
            List<MBeanServer> mbeanServerList = MBeanServerFactory.findMBeanServer(null);
            if (mbeanServerList == null || mbeanServerList.isEmpty()) {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                mbeanServerList = Collections.singletonList(server);
            }

            if (mbeanServerList != null && mbeanServerList.size() > 0) {
                mbeanServers = mbeanServerList.toArray(new MBeanServer[mbeanServerList.size()]);
            }
        }

        return mbeanServers;
    }


    /**
     * We defer registering MBeans with the target Platform's MBeanServer to allow the target Platform
     * to initialize itself.  The initial delay time comes from the JMX service configuration.
     */
    private synchronized boolean hasInitialDelayPassed() {

        if (!initialDelayPassed) {
            // Example: a configured delay of 30 s gives 30000 ms, so this turns true once the
            // clock reaches startTime + 30000.
            initialDelayPassed = System.currentTimeMillis() >= startTime + getInitialDelayTime();
        }

        return initialDelayPassed;

    }

    private long getTimeUntilDelayPasses() {
        // Zero or negative once the delay has elapsed; queueForLaterRegistration uses that to
        // retry at once instead of scheduling.
        return startTime + getInitialDelayTime() - System.currentTimeMillis();
    }

    private synchronized void queueForLaterRegistration(Object mbeanImplementation, ObjectName on) {
        if (pendingRequests == null) {
            pendingRequests = new ArrayList<PendingRegRequest>();
        }

        pendingRequests.add(new PendingRegRequest(mbeanImplementation, on));

        // Only a deferral made while no task is pending schedules anything; later ones just join
        // the list.
        if (future == null) {
            long delayTime = getTimeUntilDelayPasses();
            if (delayTime > 0) {
                scheduleForFuture(delayTime);
            } else {
                retryPendingRequests();
            }
        }
    }

    private void scheduleForFuture(long delayTime) {
        // Schedules this object itself, so the delayed task is run().
        future = agentGlobalScheduler.schedule(this, delayTime, AgentTimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void run() {
        // Cleared first so a deferral made after this retry can schedule a new task.
        future = null;
        retryPendingRequests();
    }

    private synchronized void retryPendingRequests() {
        if (pendingRequests != null) {
            if (hasInitialDelayPassed()) {
                // The list is detached before replaying, so calls made during the loop cannot
                // modify the list being iterated.
                List<PendingRegRequest> previousPendingRequests = pendingRequests;
                pendingRequests = null;
                for (PendingRegRequest nextPendingRequest : previousPendingRequests) {
                    nextPendingRequest.attemptToReRegister();
                }
            } else {
                // If the task fired before the clock reached the deadline, it tries again 5 ms
                // later, keeping future set so no second task is scheduled.
                scheduleForFuture(5);
            }
        }
    }

    private long getInitialDelayTime() {
        if (initialDelayTime < 0) {
            // Seconds from configuration converted to milliseconds as a long, e.g. 15 becomes
            // 15000.
            initialDelayTime = jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds() * 1000L;
        }

        return initialDelayTime;
    }

}
