/*
 * Bundles six collaborators into one injected singleton, so classes needing them can take a single
 * constructor argument and read each one through a getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.TransientBTDiscoveryOperationsHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AFTEPConstructorArgs {

    /**
     * Obtained from the monitoring service once at construction, not looked up again on each call.
     */
    private final TransactionMonitor transactionMonitor;

    private final TransientBTDiscoveryOperationsHandler transientBTOpHandler;

    private final NetVizExitNotificationHandler netVizExitNotificationHandler;

    private final ThreadLocalManager threadLocalManager;

    private final SocketEventManager socketEventManager;

    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * @param tms                         the transaction monitoring service
     * @param transientManager
     * @param netVizExitNotificationHandler
     * @param threadLocalManager
     * @param socketEventManager
     * @param traceContextConfiguration
     */
    @Inject
    public AFTEPConstructorArgs(
            TransactionMonitoringService tms,
            TransientBTDiscoveryOperationsHandler transientManager,
            NetVizExitNotificationHandler netVizExitNotificationHandler,
            ThreadLocalManager threadLocalManager,
            SocketEventManager socketEventManager,
            TraceContextConfiguration traceContextConfiguration) {
        this.transactionMonitor = tms.getTransactionMonitorInstance();
        transientBTOpHandler = transientManager;
        this.socketEventManager = socketEventManager;
        this.netVizExitNotificationHandler = netVizExitNotificationHandler;
        this.threadLocalManager = threadLocalManager;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Returns the instance captured at construction, even if the service would hand out another
     * one later.
     */
    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public TransientBTDiscoveryOperationsHandler getTransientBTOpHandler() {
        return transientBTOpHandler;
    }

    public NetVizExitNotificationHandler getNetVizExitNotificationHandler() {
        return netVizExitNotificationHandler;
    }

    public SocketEventManager getSocketEventManager() {
        return socketEventManager;
    }

    public ThreadLocalManager getThreadLocalManager() {
        return threadLocalManager;
    }

    public TraceContextConfiguration getTraceContextConfiguration() {
        return traceContextConfiguration;
    }
}
