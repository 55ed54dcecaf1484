/*
 * Coordinates network-visualization reporting between intercepted socket writes and recorded exit
 * calls. Exit calls go straight into the registry. Socket writes become SocketEvents and are put
 * on a bounded queue only when the registry says their source is new for a known destination. A
 * NetVizNotificationQueueMonitoringTask, scheduled by enableOrDisableSchedulerTask, drains that
 * queue through getNextSocketEvent and notifyExit; notifyExit sends a NetVizContext to the
 * notifier and only then records the source. registerExitCall, registerSocket and notifyExit
 * return at once while the SocketEventManager reports itself disabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.NetVizContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetVizExitNotificationHandler {

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.NetVizExitNotificationHandler");
    private final IADLogger socketNullRateLimitLogger;
    private final IADLogger registrationRequiredRateLimitLogger;
    private final IADLogger registrationNotRequiredRateLimitLogger;
    private final IADLogger notifyExitRateLimitLogger;
    private final INetVizExitRegistry exitInfoRegistry;
    /**
     * Holds events awaiting notification; the monitoring task reaches it only through
     * getNextSocketEvent and resetRegistry.
     */
    private final Queue<SocketEvent> blockingQueue;
    private final NetVizSocketEventUtility utility;
    private final SocketEventManager socketEventManager;
    private final NetVizNotificationQueueMonitoringTask monitoringTask;
    private final IAgentSchedulerManager schedulerManager;
    private IAgentScheduledFuture schedulerTask = null;
    private boolean schedulerEnabled = false;

    private static final int MAX_ENTRIES = 100;
    /**
     * 300000 ms, used as the window of every rate-limited logger.
     */
    private static final long FIVE_MINUTES = 5L * 60L * 1000L;
    /**
     * Seconds, used as both the initial delay and the fixed delay between monitoring runs.
     */
    public static final int TASK_INTERVAL = 10;
    private static final int LOW_THRESHHOLD_FOR_LOGGING = 2;
    private static final int HIGH_THRESHHOLD_FOR_LOGGING = 4;

    @Inject
    public NetVizExitNotificationHandler(IAgentSchedulerManager schedulerManager, NetVizSocketEventUtility utility, NetVizExitInfoRegistry registry, SocketEventManager socketEventManager) {
        // Each rate-limited logger wraps the main logger and is built with LOW (2) or HIGH (4) as
        // its threshold and FIVE_MINUTES as its window.
        socketNullRateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, LOW_THRESHHOLD_FOR_LOGGING, FIVE_MINUTES, true, true);
        registrationRequiredRateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, HIGH_THRESHHOLD_FOR_LOGGING, FIVE_MINUTES, true, true);
        registrationNotRequiredRateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, LOW_THRESHHOLD_FOR_LOGGING, FIVE_MINUTES, true, true);
        notifyExitRateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, HIGH_THRESHHOLD_FOR_LOGGING, FIVE_MINUTES, true, true);

        this.exitInfoRegistry = registry;
        // Capacity MAX_ENTRIES (100); events arriving while it is full are dropped in
        // addSocketEventToQueue.
        this.blockingQueue = new LinkedBlockingQueue<>(MAX_ENTRIES);
        this.utility = utility;

        // The task receives this handler, so it works on the same queue and registry; building it
        // here does not schedule it.
        this.monitoringTask = new NetVizNotificationQueueMonitoringTask(this, logger, utility);
        this.socketEventManager = socketEventManager;
        this.schedulerManager = schedulerManager;
    }

    public void registerExitCall(ISocketInfoExitCall exitCall) {
        if (!socketEventManager.isEnabled()) {
            return;
        }
        // Exit calls are registered synchronously on the caller's thread; only socket events pass
        // through the queue.
        exitInfoRegistry.registerExit(exitCall);
    }

    /**
     * This function is invoked from NetVizSocketChannelMethodInterceptor
     */
    public void registerSocket(Object stream) {
        if (!socketEventManager.isEnabled()) {
            return;
        }

        SocketWrapper wrapper = utility.getSocket(stream);
        if (wrapper == null) {
            socketNullRateLimitLogger.debug("Socket is null, returning");
            return;
        }
        // Each intercepted call becomes an event labelled "write", with null passed as the third
        // argument.
        SocketEvent socketEvent = SocketEventUtil.createFromSocket("write", wrapper, null);
        registerSocketEvent(socketEvent);
    }

    public void registerSocketEvent(SocketEvent socketEvent) {
        if (socketEvent == null) {
            logger.debug("No socket event to register");
            return;
        }
        // Registry keys compare hosts with equals, so this host must have the same form as the one
        // the exit was registered with, or the lookup finds nothing.
        String destinationHost = utility.getRemoteHostFromSocketEvent(socketEvent);
        int destinationPort = socketEvent.getRemotePort();
        // The source is recorded only later, in notifyExit, so repeat writes from the same source
        // keep passing this check and can be queued more than once before the task processes one.
        boolean registrationRequired = exitInfoRegistry.isSocketEventRegistrationRequired(destinationHost, destinationPort, socketEvent);
        if (registrationRequired) {
            registrationRequiredRateLimitLogger.debugParams("found new sourceIp({}) for exit: destinationHost({}), and destPort({}). adding to queue",
                new Object[]{socketEvent.getLocalHost(), destinationHost, destinationPort});
            addSocketEventToQueue(socketEvent);
        } else {
            registrationNotRequiredRateLimitLogger.debugParams("Exit call info is not populated for destinationHost({}), destPort({}), socket event ({}) ",
                new Object[]{destinationHost, destinationPort, socketEvent});
        }
    }

    private void addSocketEventToQueue(SocketEvent socketEvent) {
        try {
            // Queue.add on a full LinkedBlockingQueue throws IllegalStateException; the event is
            // then lost and only a rate-limited warning remains.
            blockingQueue.add(socketEvent);
        } catch (IllegalStateException e) {
            registrationRequiredRateLimitLogger.warn("Socket Event Queue is full.");
        } catch (Exception e) {
            registrationRequiredRateLimitLogger.error("Error while adding event to Queue", e);
        }
    }

    public SocketEvent getNextSocketEvent() {
        // Returns null when the queue is empty, which ends the task's current batch.
        return blockingQueue.poll();
    }

    /**
     * This function is invoked from the Scheduler task
     */
    public void notifyExit(String destHost, int destPort, SocketEvent socketEvent) {
        if (!socketEventManager.isEnabled()) {
            return;
        }
        List<SocketEvent> socketEventList = new ArrayList<>();
        socketEventList.add(socketEvent);
        // Returns null if the destination has left the registry since the event was queued, for
        // example through reset.
        NetVizContext context = exitInfoRegistry.createNetVizContextWithSocketEvents(destHost, destPort, socketEventList);
        notifyExitRateLimitLogger.debugParams("notify exit for {} ", new Object[]{context});
        socketEventManager.getNetVizNotifier().notifyExitCall(context);
        // Because the source is recorded after notifying, an exception from the notifier leaves it
        // unrecorded, so a later write from that source is queued again.
        exitInfoRegistry.registerSocketEvent(destHost, destPort, socketEvent);
        notifyExitRateLimitLogger.debugParams("socket registered with registry: host({}), port({})", new Object[]{destHost, destPort});
    }

    /**
     * Empties the registry and the queue.
     */
    public void resetRegistry() {
        exitInfoRegistry.reset();
        // Clearing the queue as well drops events whose destinations have just been removed from
        // the registry.
        blockingQueue.clear();
    }

	/**
	 * Enable/Disable Scheduler Task
	 *
	 * @param isEnable if true, enable scheduler
	 */
	public void enableOrDisableSchedulerTask(boolean isEnable) {
        // A repeated call with the same value does nothing, so enabling never schedules a second
        // task.
        if (isEnable == schedulerEnabled) {
            logger.debugParams("schedulerEnabled is already {}, not doing anything", new Object[]{isEnable});
            return;
        }

		if (isEnable) {
            logger.debug("Enabling Scheduler Task");
			// The first run comes TASK_INTERVAL seconds after enabling, then each later run
			// TASK_INTERVAL seconds after the previous one ends.
			schedulerTask = schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(monitoringTask, TASK_INTERVAL, TASK_INTERVAL, AgentTimeUnit.SECONDS);
            schedulerEnabled = true;
		} else {
			//disable task
            logger.debug("Disabling Scheduler Task");
            // schedulerTask is non-null here, because schedulerEnabled only becomes true in the
            // enable branch that sets it.
            schedulerTask.cancel(false);
            schedulerEnabled = false;
		}
	}

}
