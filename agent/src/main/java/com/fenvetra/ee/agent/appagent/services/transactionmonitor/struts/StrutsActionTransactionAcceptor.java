/*
 * Accepts Struts action entry points as business transactions of type STRUTS_ACTION, supplying the
 * base acceptor with a StrutsActionRuntimeMatcher for rule matching. Its own logic decides whether
 * an incoming Struts request continues a transaction begun upstream, using a correlation header
 * carried in the OpenTelemetry parameters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class StrutsActionTransactionAcceptor extends ATransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.StrutsActionTransactionAcceptor");

    private IMatchPointRuleMatcher strutsRuntimeMatcher;

    public StrutsActionTransactionAcceptor(ITransactionMonitor transactionMonitor)
    {
        super(transactionMonitor);
        // One matcher per acceptor; it keeps no state between calls, since each matchPayLoad
        // creates its own flag, so the same instance serves every match.
        this.strutsRuntimeMatcher = new StrutsActionRuntimeMatcher();
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.STRUTS_ACTION;
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "STRUTS_ACTION";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return strutsRuntimeMatcher;
    }

    @Override
    public boolean allowBTMatchingCache() {
        return false;
    }

    @Override
    protected boolean checkForContinuingTransaction(IMatchPointPayload payload, IBTContext btContext, OtelParams otelParams) {
        // With tracing disabled the request is never treated as continuing, whatever headers it
        // carries.
        if (!isOpentelemetryTracingEnabled()) {
			logger.debug("Open Telemetry tracing is disabled.  To enable, please configure at system property.");
			return false;
		} 
    	logger.trace("checking for continuing struts transaction");
        // The trace context is read before the header check, so btContext must be non-null once
        // tracing is enabled.
        TraceContext traceContext = btContext.getTraceContext();
       
        String transactionHeader = getCorrelationHeaderFromOtelParams(otelParams);
		if (transactionHeader != null) {
			// Whether the transaction is really continued is left to processContinuingTransaction,
			// whose result is returned as is.
			return processContinuingTransaction(transactionHeader, traceContext);
		}
		
		logger.debug("No correlation header found ");
		return false;
    }
}
