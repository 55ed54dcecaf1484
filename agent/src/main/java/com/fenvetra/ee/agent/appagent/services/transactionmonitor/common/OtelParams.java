/*
 * Holds OpenTelemetry baggage. getBaggage never returns null: it substitutes the shared empty
 * baggage when built with null, and EMPTY wraps the no-op SDK's empty baggage.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.EmptyOtelBaggage;
import com.appdynamics.opentelemetry.api.OtelBaggage;

public class OtelParams {
    public static final OtelParams EMPTY = new OtelParams(NoopOtelSDK.EMPTY_BAGGAGE);

    private final OtelBaggage baggage;

    public OtelParams(final OtelBaggage baggage){
        this.baggage = baggage;
    }

    public OtelBaggage getBaggage() {
        if(baggage == null) {
            return EmptyOtelBaggage.EMPTY;
        }
        return baggage;
    }
}
