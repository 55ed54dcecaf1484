/*
 * Supplies the JVM's platform MBeanServer through ManagementFactory; any Exception from that
 * lookup becomes a debug log line and a null result. A second private lookup instead walks the
 * servers registered with MBeanServerFactory and picks the first one holding the
 * java.lang:type=OperatingSystem MBean. The public method calls only the ManagementFactory lookup.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Find PlatformMBeanServer using multiple approaches
 *
 *
 */
@Deprecated
public class PlatformMBeanServerFinder {

    private static IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.JMX.PlatformMBeanServerFinder");

    /**
     * Returns the platform MBeanServer obtained from ManagementFactory.
     *
     * @return MBeanServer the platform MBeanServer, or null if it could not be obtained
     */

    public MBeanServer getPlatformMBeanServer() {

        // Callers must handle a null return when the lookup fails.
        MBeanServer platformMBeanServer = getPlatformMBeanServerWithManagementFactory();
        return platformMBeanServer;
    }


    /**
     * Returns the server on success. Only Exception is caught, so an Error thrown by
     * ManagementFactory reaches the caller.
     */
    private MBeanServer getPlatformMBeanServerWithManagementFactory() {
        MBeanServer server = null;
        try {
            server = ManagementFactory.getPlatformMBeanServer();
            logger.debug("ManagementFactory.getPlatformMBeanServer() returned " + server);
            return server;
        }
        catch (Exception e) {
            logger.debug("Failed to initialize Platform Mbean server with ManagementFactory.getPlatformMBeanServer(), " + "error :" + e.getMessage());
        }
        return null;
    }


    /**
     * findMBeanServer(null) lists every server registered with MBeanServerFactory. Each one is
     * queried for the OperatingSystem MBean name, and the first with a non-empty result is
     * returned. An empty list, no match, or an Exception from the name or a query gives null.
     */
    private MBeanServer getPlatformMBeanServerWithMBeanServerFactory() {
        MBeanServer server;
        try {
            List<MBeanServer> mBeanServers = MBeanServerFactory.findMBeanServer(null);
            ObjectName on = new ObjectName("java.lang:type=OperatingSystem");
            logger.debug("MBeanServerFactory.checkIfMBeanServerSupportsMBeanServerInfo returned Mbean servers " + mBeanServers);

            // the first server exposing the OperatingSystem MBean is taken as the platform server
            for (Iterator iterator = mBeanServers.iterator(); iterator.hasNext(); ) {

                server = (MBeanServer) iterator.next();
                Set<ObjectInstance> objectInstances = server.queryMBeans(on, null);

                if (objectInstances.size() > 0) {
                    logger.info("Identified platform Mbean sever " + server + " with 'MBeanServerFactory.checkIfMBeanServerSupportsMBeanServerInfo', " + "returned " + objectInstances);
                    return server;
                }
            }
            logger.info("Failed to find MBean servers with MBeanServerFactory.checkIfMBeanServerSupportsMBeanServerInfo api");
        }
        catch (Exception e) {
            logger.debug("Failed to initialize Platform Mbean server with MBeanServerFactory.checkIfMBeanServerSupportsMBeanServerInfo, " + "error :" + e.getMessage());
            
        }

        return null;
    }




}
