/*
 * Decides whether an incoming JMS message continues a transaction started elsewhere. The matcher
 * returned by getEntryPointRuleMatcher is one MessageMatcher created per acceptor.
 * checkForContinuingTransaction reads message properties and can record a trace context on the
 * business transaction context. It then hands the correlation header, with that trace context, to
 * processContinuingTransaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.AJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Accepts JMS messages received by message listeners as business transactions. Messages are
 * matched against the JMS match rules by MessageMatcher; a message whose "singularityheader"
 * property carries a correlation header continues the sender's transaction, and with trace
 * context propagation on, its "traceparent" / "tracestate" properties are read as well.
 */
public class JMSTransactionAcceptor extends AJMSTransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSTransactionAcceptor");

    static final String CORRELATION_HEADER_PROPERTY = "singularityheader";
    static final String TRACEPARENT_PROPERTY = "traceparent";
    static final String TRACESTATE_PROPERTY = "tracestate";

    private final IMatchPointRuleMatcher messageMatcher = new MessageMatcher();
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * @param traceContextConfiguration null: trace context headers are not read
     */
    public JMSTransactionAcceptor(ITransactionMonitor transactionMonitor, TraceContextConfiguration traceContextConfiguration) {
        super(transactionMonitor);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return messageMatcher;
    }

    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams) {
        // Payloads that are not AJMSMessage cannot carry the properties, so they are never treated
        // as continuing.
        if (!(payload instanceof AJMSMessage)) {
            return false;
        }
        AJMSMessage message = (AJMSMessage) payload;
        try {
            TraceContext traceContext = null;
            // Trace properties are read only when a configuration was given and it reports
            // propagation enabled; otherwise traceContext stays null.
            if (traceContextConfiguration != null && traceContextConfiguration.isPropagationEnabled()) {
                String traceparent = message.getStringProperty(TRACEPARENT_PROPERTY);
                // tracestate is read only after a traceparent is found, so a message with
                // tracestate alone yields no trace context.
                if (traceparent != null) {
                    String tracestate = message.getStringProperty(TRACESTATE_PROPERTY);
                    logger.debugParams("Trace context traceparent read {}, tracestate read {} from JMS message",
                            new Object[]{traceparent, tracestate});
                    traceContext = new TraceContext(traceparent, tracestate);
                    // The trace context is stored on btContext before the correlation check, so it
                    // is kept even when the method then returns false. Example: traceparent
                    // present and singularityheader absent puts a trace context on btContext, and
                    // the result is false.
                    btContext.setTraceContext(traceContext);
                }
            }

            String correlationHeader = message.getStringProperty(CORRELATION_HEADER_PROPERTY);
            if (correlationHeader == null) {
                return false;
            }
            logger.debugParams("Read correlation header [{}] from incoming JMS message", new Object[]{correlationHeader});
            // traceContext may be null here, when propagation is off or no traceparent was found.
            return processContinuingTransaction(correlationHeader, traceContext);
        } catch (RuntimeException e) {
            // a provider that refuses property reads leaves the message uncorrelated
            logger.debug("Unable to read correlation properties of the incoming JMS message", e);
            // Any RuntimeException from a property read, including one thrown while reading the
            // trace properties, ends the check with false; a trace context set before the failure
            // stays on btContext.
            return false;
        }
    }
}
