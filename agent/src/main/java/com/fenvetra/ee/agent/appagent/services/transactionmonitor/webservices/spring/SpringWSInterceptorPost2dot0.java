/*
 * Entry-point interceptor for Spring WS calls that names the endpoint through a static
 * SpringWSPayLoadGeneratorPost2dot0 and reads incoming correlation data from the SOAP headers of
 * the call's first argument. Both header hooks act only when the business-transaction context has
 * no current transaction. They pass what they find to the TransactionMonitor taken from the
 * constructor arguments. readCorrelationHeader looks for singularityheader, while
 * readTraceContextHeader looks for traceparent and, only if that is present, tracestate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Web service entry point interceptor for Spring WS requests.
 */
@Singleton
public class SpringWSInterceptorPost2dot0 extends
		AWebserviceEntryPointInterceptor {
	private static final int ID = FastInterceptorClassRegistry.Id.SpringWSInterceptorPost2dot0.ordinal();
	private static final String NAME = "com.fenvetra.SpringWSInterceptorPost2dot0";
	private static final String DESCRIPTION = "entry.webservice.spring.WebService";
	private static final SpringWSPayLoadGeneratorPost2dot0 payLoadGenerator = new SpringWSPayLoadGeneratorPost2dot0();
	private final SpringWSCorrelationUtil springWSCorrelationUtil;
	private final TransactionMonitor txMonitor;

	/**
	 * Calls the parent constructor and keeps the transaction monitor and correlation util
	 */
	@Inject
	public SpringWSInterceptorPost2dot0(ATEPConstructorArgs args, SpringWSCorrelationUtil springWSCorrelationUtil) {
		super(args);
		// The monitor is read once here, and both header hooks send their results to it.
		this.txMonitor = args.getTransactionMonitor();
		this.springWSCorrelationUtil = springWSCorrelationUtil;
	}

	public int getInterceptorId() {
		return ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ISOAPPayloadGenerator getSOAPPayloadReflector() {
		return payLoadGenerator;
	}

	/**
	 * @return the name of this interceptor
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * @return the description of the technology intercepted by the interceptor
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

        /**
         * {@inheritDoc}
         */
        @Override
        protected void readCorrelationHeader(IBTContext bt, Object invokedObject, String className, String methodName,
            Object[] paramValues) {
            // With no arguments there is no message context to read, so the call stays
            // uncorrelated.
            if(paramValues == null || paramValues.length < 1){
                return;
            }
            ICurrentTransactionContext atc = bt.getCurrentTransaction();
            // only look for the incoming header when no transaction is active yet
            if (atc == null) {
                // The first argument is taken as the message context; if it is null,
                // readHeaderFromMessageContext returns null and nothing is set up.
                Object messageContext = paramValues[0];
                String corrRecord = springWSCorrelationUtil.readHeaderFromMessageContext(messageContext,"singularityheader");
                logger.debugParams("Header retrieved from SpringWS soap envelope : {}", corrRecord);
                // A null result means the header was absent or could not be read through
                // reflection; in either case no correlation is set up.
                if(corrRecord != null){
                    //Correlation header is present. Set up correlation
                    txMonitor.setUpCorrelationSelfCleanup(corrRecord);
                }
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected void readTraceContextHeader(final IBTContext bt, final Object invokedObject, final String className, final String method, final Object[] params) {
            if (params == null || params.length < 1) {
                return;
            }
            final ICurrentTransactionContext atc = bt.getCurrentTransaction();

            if (atc != null) {
                return;
            }

            final Object messageContext = params[0];
            // Unlike readCorrelationHeader, this hook rejects a null context before any header
            // lookup.
            if (messageContext == null) {
                return;
            }

            final String traceParent = springWSCorrelationUtil.readHeaderFromMessageContext(messageContext, "traceparent");
            // tracestate is read only after traceparent is found. It may still be null and is
            // passed on unchanged: with traceparent present and tracestate absent, the call is
            // setUpTraceContext(traceParent, null).
            if (traceParent == null) {
                return;
            }
            final String traceState = springWSCorrelationUtil.readHeaderFromMessageContext(messageContext, "tracestate");
            this.txMonitor.setUpTraceContext(traceParent, traceState);
        }
}
