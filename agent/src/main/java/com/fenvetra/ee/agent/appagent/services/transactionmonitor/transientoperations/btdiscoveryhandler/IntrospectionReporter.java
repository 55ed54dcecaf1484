/*
 * Rate-limited discovery plugin that queues reported transient event data and hands it back one
 * item per getData call. The constructor passes the parent a 4-second interval and 1 sample per
 * interval.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.events.TransientEventData;

public class IntrospectionReporter extends ARateLimitedDiscoveryPlugin<TransientEventData> {

    public static final int INTERVAL_IN_SECONDS = 4;
    public static final int SAMPLES_PER_INTERVAL = 1;
    private final TransientOperationConstants.SESSION_TYPE sessionType;

    public IntrospectionReporter(TransientOperationConstants.SESSION_TYPE sessionType) {
        super(INTERVAL_IN_SECONDS, SAMPLES_PER_INTERVAL);
        this.sessionType = sessionType;
    }

    @Override
    public TransientEventData getData(TransientBTDiscoveryConfig config) {
        // The config argument is ignored; the result is whatever deQueue yields.
        return deQueue();
    }

    @Override
    public void reportEvent(Object... event) {
        // Only the first argument is queued and any extra ones are dropped. A call with no
        // arguments throws ArrayIndexOutOfBoundsException.
        enQueue(event[0]);
    }


}
