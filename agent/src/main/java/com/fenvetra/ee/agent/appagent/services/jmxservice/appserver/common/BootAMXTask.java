/*
 * One-shot task that looks for the AMX support MBean in every MBean server registered in this JVM
 * and invokes its bootAMX operation. After each successful invoke it tells the repository to
 * toggle its Glassfish AMX ignore rules, then asks the server MBean manager to rediscover MBean
 * servers.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class BootAMXTask implements IAgentRunnable {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.BootAMXTask");
    private JMXMetricRepository repository;
    private ServerMBeanManager serverMBeanManager;
    
    public BootAMXTask(JMXMetricRepository repository, ServerMBeanManager serverMBeanManager) {
        this.repository = repository;
        this.serverMBeanManager = serverMBeanManager;
    }

    @Override
    public void run() {
        ObjectName amxSupportMBeanObjName = null;
        try {
            amxSupportMBeanObjName = new ObjectName("amx-support:type=boot-amx");
            // A null agent id makes MBeanServerFactory return every MBean server created through
            // the factory in this JVM.
            List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
            if (null != servers && !servers.isEmpty()) {
                for (int i = 0; i < servers.size(); i++) {
                    MBeanServer server = servers.get(i);
                    // The query lists only servers that actually registered the boot MBean; the
                    // others are skipped silently.
                    Set<ObjectName> names = server.queryNames(amxSupportMBeanObjName, null);
                    if (null != names && !names.isEmpty()) {
                        // boot-amx
                        logger.info("Booting AMX....This might take a while...");
                        // The operation takes no arguments, hence the empty parameter and
                        // signature arrays.
                        Object result = server.invoke(amxSupportMBeanObjName, "bootAMX", new Object[]{}, new String[]{});
                        logger.info("Result of booting AMX [" + "DomainRoot" + "] " + result);
                        // This runs once per matching server, so with two matching servers the
                        // toggle and the rediscovery each happen twice.
                        repository.toggleIgnoreOnGlassfishAMXRules();
                        logger.info("===> Rediscovering MBean Servers");
                        serverMBeanManager.rediscoverMBeanServers();
                    }
                }  
            } else {
                logger.info("No servers found for mbean [" + amxSupportMBeanObjName + "]");
            }
        } catch (Throwable e) {
            logger.error("Error trying to boot AMX " , e);
        }
    }
    
    
}
