/*
 * HTTP exit interceptor for the Jetty v8 HttpClient.send call, built on
 * AHTTPCorrelationInterceptor and declared async. On method begin it looks up the Jetty ADD id (or
 * queues it for registration) and adjusts async exit info before the superclass starts tracking.
 * Through superclass hooks it reads host and port from the call arguments via JettyReflector, then
 * writes the correlation, traceparent and tracestate headers into those arguments. It also marks
 * the exit snapshot as async. It answers false to isResponseTimeAndErrorReporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV8HttpExitInterceptor extends AHTTPCorrelationInterceptor
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8HttpExitInterceptor");
	private static final String NAME = "com.fenvetra.JettyV8HttpExitInterceptor";
	private static final String DESC = "exit.JettyV8HttpExitInterceptor";
	private static final int ID = FastInterceptorClassRegistry.Id.JettyV8HttpExitInterceptor.ordinal();
	private final TxCorrelator txCorrelator;
	private final AsyncExitADDRegistrar asyncExitADDRegistrar;
	/**
	 * Fetched once at construction from the registry and reused for every ADD id lookup in this
	 * singleton.
	 */
	private final ADDRegistrationInfo jettyADDRegInfo;
	private final TransactionMonitor transactionMonitor;
	private final JettyReflector jettyReflector;

	@Inject
	public JettyV8HttpExitInterceptor(ATEPConstructorArgs args,
									  AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
									  AsyncExitADDRegistrar exitADDRegistrar,
									  TxCorrelator txCorrelator,
									  JettyReflector jettyReflector,
									  SensitiveDataScrubber sensitiveDataScrubber)
	{
		super(sensitiveDataScrubber);
		// Only the transaction monitor is kept from args; the superclass receives just the
		// scrubber.
		this.transactionMonitor = args.getTransactionMonitor();
		this.txCorrelator = txCorrelator;
		this.asyncExitADDRegistrar = exitADDRegistrar;
		this.jettyADDRegInfo = asyncExitADDRegInfoRegistry.getJettyHTTPADDRegInfo();
		this.jettyReflector = jettyReflector;
	}

	@Override
	/**
	 * Obtain HTTPHost from the intercepted call's parameter values
	 */
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
	{
		// A null argument array returns a null host after a debug log. Otherwise the reflector
		// builds the host from the arguments; a null result is only logged and then returned as
		// is.
		if(paramValues==null){
			logger.debug("paramValues is null");
			return null;
		}

		HTTPHost httpHost =jettyReflector.createHTTPHostforV8(logger,paramValues);

		if (httpHost == null)
		{
			logger.debug("Error in tracking HttpHostInfo for Jetty Async Exit Call");
		}

		return httpHost;
	}

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,	Object[] paramValues, int transformationId)
	{
		// Runs before the superclass begins tracking, so async exit info is already adjusted for
		// the returned id. removeAsyncExitInfoIfNullAddId checks that id for null.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
		AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESC;
	}
	
	@Override
	/**
	 *  Adds the correlation header to the outgoing request
	 */
	protected void propagateTransactionContext(Object invokedObject,String className, String methodName, Object[] paramValues,	Throwable thrown, Object returnObj, ICurrentTransactionContext currentTxCtx,
											   int tracked)
	{

		// The id is fetched again rather than stored in a field, since a field would be shared by
		// every call on this singleton. The id goes into the caller chain that the correlation
		// header is built from, and the reflector writes that header into the call arguments.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jettyADDRegInfo);
		List<ComponentLink> callerChain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, currentTxCtx);
		String correlationHeaderValue = txCorrelator.getCorrelationHeader(currentTxCtx, callerChain);
		jettyReflector.addCorrelationHeaderForV8(logger,paramValues,correlationHeaderValue);

	}

	@Override
	protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrown,
			Object returnObj, TraceContext traceContext) {
		String traceparentHeaderValue = traceContext.getTraceparent();

		// tracestate is written only after traceparent. A null traceparent skips both headers,
		// while a null tracestate leaves traceparent alone in the request.
		if (traceparentHeaderValue == null) {
			return;
		}

		jettyReflector.addTraceparentHeaderForV8(logger, paramValues, traceparentHeaderValue);

		String tracestateHeaderValue = traceContext.getTracestate();

		if (tracestateHeaderValue == null) {
			return;
		}

		jettyReflector.addTracestateHeaderForV8(logger, paramValues, tracestateHeaderValue);
	}

	// Marks the exit snapshot as an async exit call
	@Override
	protected SnapshotExitCall populateSnapshot(Object obj, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnObj, ICurrentTransactionContext txCtx,
			ICurrentRequestContext reqCtx, IRequestDataStore reqData, CurrentExitCall curExitCall, boolean isDbCall, int timeTaken, IErrorObject errorObj, ADLevel logLevel)
	{

		SnapshotExitCall exitSnapshot = super.populateSnapshot(obj, className, methodName, paramValues, thrown, returnObj, txCtx,
				reqCtx, reqData, curExitCall, isDbCall, timeTaken, errorObj, logLevel);

		// The snapshot built by the superclass is passed, with the monitor and the transaction
		// context, through AsyncExitPointUtil to add the async exit property.
		return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(exitSnapshot, transactionMonitor,txCtx);
	}

	@Override
	/**
	 * return true for all the calls which has callback invocation
	 */
	protected boolean isAsync()
	{
		return true;
	}

	@Override
	protected boolean isResponseTimeAndErrorReporter()
	{
		return false;
	}
}
