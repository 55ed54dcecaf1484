/*
 * Handles a bounded collection exceeding its maximum size. Under the WARN_IF_BOUND_EXCEEDED policy
 * it also reports a BoundedCollectionOverflowError to the error monitor on each overflow. Under
 * any policy it may raise a warning agent event, which is throttled by a static timestamp shared
 * by all instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionOverflowError;
import com.fenvetra.ee.agent.util.bounded.collections.BoundsEnforcer;
import com.fenvetra.ee.agent.util.bounded.collections.IBoundsOverFlowHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

/**
 * If bounded collections exceed their max size then if configured, log an error and raise an
 * agent-event to the controller.
 */
public class BoundedCollectionOverFlowHandler implements IBoundsOverFlowHandler {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BoundsOverflowHandler");
    /**
     * 10 * 60 * 1000 = 600,000, compared against differences of ClockUtils.getCurrentTime()
     * values.
     */
    private static final long MIN_TIME_BETWEEN_EVENTS = 10 * 60 * 1000;
    /**
     * Static, so the throttle covers every handler instance. Starting at 0 lets the first overflow
     * send the event.
     */
    private static long timeSinceLastErrorEventSent = 0L;
    private final IErrorMonitor errorMonitor;
    private final IAgentEventDataHandler agentEventDataHandler;

    public BoundedCollectionOverFlowHandler(IErrorMonitor errorMonitor, IAgentEventDataHandler agentEventDataHandler) {
        this.errorMonitor = errorMonitor;
        this.agentEventDataHandler = agentEventDataHandler;
    }

    public void onCollectionOverFlow(BoundsEnforcer boundsEnforcer) {
        // Only WARN_IF_BOUND_EXCEEDED also reports an error on each overflow; every other policy
        // only raises the throttled event.
        if (boundsEnforcer.getPolicyToUse() == BoundsPolicy.WARN_IF_BOUND_EXCEEDED) {
            BoundedCollectionOverflowError bugReport = new BoundedCollectionOverflowError(boundsEnforcer);
            if(logger.isDebugEnabled()) {
                logger.debug("Bounded Collection Overflow error reported " + bugReport);
            }
            // The error goes through the regular error monitor, so it is reported like other
            // application errors.
            errorMonitor.reportError(bugReport);
        }
        sendEventToController();

    }

    private void sendEventToController() {
        long currentTime = ClockUtils.getCurrentTime();
        // The difference must exceed the minimum, not merely equal it. After a send at T, an
        // overflow at T+300000 is dropped and one at T+600001 is sent and resets the timestamp.
        if (currentTime - timeSinceLastErrorEventSent > MIN_TIME_BETWEEN_EVENTS) {
            agentEventDataHandler.onWarnAgentEvent(null, null, "One or more bounded collections has exceeded maximum size");
            timeSinceLastErrorEventSent = currentTime;
        }
    }
}
