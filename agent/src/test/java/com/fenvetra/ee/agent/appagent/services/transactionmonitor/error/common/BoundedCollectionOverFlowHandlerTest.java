/*
 * Feeds an overflowing bounds enforcer to the overflow handler under each of two policies and
 * counts the errors it reports to a list-backed error sink. Only the warn policy is expected to
 * produce one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundsEnforcer;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * An overflow is reported as an error only under the warn policy.
 */
class BoundedCollectionOverFlowHandlerTest {

    private final List<IErrorObject> reported = new ArrayList<IErrorObject>();

    /**
     * Every call on the event handler proxy returns null, so nothing it receives affects the
     * counts.
     */
    private final IAgentEventDataHandler events = (IAgentEventDataHandler) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IAgentEventDataHandler.class }, (p, m, a) -> null);

    /**
     * reported::add serves as the error monitor, so each reported error object is appended to the
     * list.
     */
    private final BoundedCollectionOverFlowHandler handler =
            new BoundedCollectionOverFlowHandler(reported::add, events);

    private void overflow(BoundsPolicy policy) {
        // The handler is called directly with an enforcer whose upper limit is 1, rather than by
        // overfilling a real collection.
        handler.onCollectionOverFlow(new BoundsEnforcer.Builder().withUpperLimit(1).withPolicy(policy).build());
    }

    @Test
    void theWarnPolicyReportsAnError() {
        overflow(BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        assertEquals(1, reported.size());
    }

    @Test
    void theSilentPolicyReportsNoError() {
        overflow(BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED);
        assertEquals(0, reported.size());
    }
}
