/*
 * Drains the notification handler's socket event queue on each scheduled run, passing up to
 * MAX_READ_COUNT events to notifyExit. Once REGISTRY_RESET_TIME_MS has passed, a run instead
 * empties the registry and queue.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * This will be run by scheduler to read socketEvent from Blocking queue and notify it for netviz
 */
public class NetVizNotificationQueueMonitoringTask implements IAgentRunnable {
	private final static int MAX_READ_COUNT = 50;
    /**
     * 5 h, or 18,000,000 ms, between resets, measured from construction or from the last reset.
     */
    private final static long REGISTRY_RESET_TIME_MS = 5L * 60L * 60L * 1000L;
    private final NetVizExitNotificationHandler handler;
    private final IADLogger logger;
    private final NetVizSocketEventUtility utility;
    private long lastResetTime = ClockUtils.getCurrentTime();


    public NetVizNotificationQueueMonitoringTask(NetVizExitNotificationHandler handler, IADLogger logger, NetVizSocketEventUtility utility) {
        this.handler = handler;
        this.logger = logger;
        this.utility = utility;
    }

    @Override
	public void run() {
        // A run that resets processes nothing, since the queue was just cleared; draining resumes
        // on the next run.
        if (isResetTriggered()) {
            return;
        }

        try {
            // At most 50 events per run; with the handler's 10 s fixed delay, any backlog beyond
            // that waits for later runs.
            for (int i = 0; i < MAX_READ_COUNT; i++) {
                SocketEvent socketEvent = handler.getNextSocketEvent();
                if (socketEvent == null) {
                    return;
                }
                String destinationHost = utility.getRemoteHostFromSocketEvent(socketEvent);
                int destinationPort = socketEvent.getRemotePort();
                handler.notifyExit(destinationHost, destinationPort, socketEvent);
            }
        } catch (Exception e) {
            logger.error("Exception occurred while reading socket or notifying netviz", e);
        }
    }

    private boolean isResetTriggered() {
        long currTime = ClockUtils.getCurrentTime();
        if (currTime - lastResetTime > REGISTRY_RESET_TIME_MS) {
            handler.resetRegistry();
            lastResetTime = currTime;
            return true;
        }
        return false;
    }
}
