/*
 * Starts the exit call of an asynchronous Java 11 HttpClient request and writes correlation and
 * trace headers into the outgoing request. The request object is read by reflection from the
 * intercepted object's "request" field. Java11AsyncClientReflectorUtils derives the host from it
 * and adds each header. On method begin, the registered id for the Java 11 async registration info
 * is obtained, or queued for registration. AsyncExitPointUtil may then remove async exit info when
 * that id is null, before base-class handling. The base snapshot is then extended with an async
 * exit property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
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
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *  Starts the asynchronous Java11 HttpClient exit call and adds the correlation and trace headers to the outgoing request.
 */
@Singleton
public class Java11AsyncClientExitInterceptor extends AHTTPCorrelationInterceptor {
	private static final String INTERCEPTOR = "Java11AsyncClientExitInterceptor";
	private static final String NAME = Java11AsyncClientConstants.JAVA11_NAME_PREFIX + INTERCEPTOR;
	private static final String DESC = "exit.http." + INTERCEPTOR;
	/**
	 * Ordinal of this interceptor in the fast interceptor registry's Id enum.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitInterceptor.ordinal();

	/**
	 * Category is the client prefix followed by NAME, which itself already starts with the java11
	 * name prefix.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client." + NAME);

	private final TxCorrelator txCorrelator;
	private final AsyncExitADDRegistrar asyncExitADDRegistrar;
	/**
	 * Fetched once from the registry in the constructor and reused for every id lookup below.
	 */
	private final ADDRegistrationInfo java11AsyncClientADDRegInfo;
	private final Java11AsyncClientReflectorUtils java11AsyncClientReflectorUtils;

	@Inject
	public Java11AsyncClientExitInterceptor(TxCorrelator txCorrelator, AsyncExitADDRegistrar exitADDRegistrar,
											AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
											Java11AsyncClientReflectorUtils java11AsyncClientReflectorUtils,
											SensitiveDataScrubber sensitiveDataScrubber) {
		super(sensitiveDataScrubber);
		this.txCorrelator = txCorrelator;
		this.asyncExitADDRegistrar = exitADDRegistrar;
		java11AsyncClientADDRegInfo = asyncExitADDRegInfoRegistry.getJava11AsyncClientADDRegInfo();
		this.java11AsyncClientReflectorUtils = java11AsyncClientReflectorUtils;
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
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// The registration step runs first, so that a null id has been handed to
		// removeAsyncExitInfoIfNullAddId before the base class begins tracking the call.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(java11AsyncClientADDRegInfo);
		AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
		return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

	@Override
	protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
		// Always true, so host resolution is requested when the method begins, regardless of the
		// exit call.
		return true;
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		Object request = getRequest(invokedObject, Java11AsyncClientConstants.REQUEST);
		return java11AsyncClientReflectorUtils.getHttpHost(request);
	}

	/**
	 * Header value comes from the caller chain for this context, which AsyncExitPointUtil builds
	 * together with the registration id.
	 */
	@Override
	protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
											   Object returnValue, ICurrentTransactionContext context, int transformationId) {
		// The id is looked up again here rather than kept from onMethodBeginTracked. The result
		// may differ if registration completed in between.
		Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(java11AsyncClientADDRegInfo);
		List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
		String transactionHeader = txCorrelator.getCorrelationHeader(context, chain);

		// The request is read again from the "request" field, and the correlation header is
		// written into it through the reflector utility.
		Object request = getRequest(invokedObject, Java11AsyncClientConstants.REQUEST);
		java11AsyncClientReflectorUtils.addCorrelationHeaderToRequest(request, transactionHeader);
	}

	@Override
	protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
		// Headers are added in order and each depends on the previous: no request adds nothing,
		// and no traceparent also skips tracestate. Example: with traceparent set and tracestate
		// null, exactly one header is added.
		Object request = getRequest(invokedObject, Java11AsyncClientConstants.REQUEST);
		if (request == null) {
			return;
		}

		String traceparentHeader = traceContext.getTraceparent();
		if (traceparentHeader == null) {
			return;
		}
		java11AsyncClientReflectorUtils.addTraceparentHeaderToRequest(request, traceparentHeader);

		String tracestateHeader = traceContext.getTracestate();
		if (tracestateHeader == null) {
			return;
		}
		java11AsyncClientReflectorUtils.addTracestateHeaderToRequest(request, tracestateHeader);
	}

	/**
	 * Returns the named field's value, or null if reflection fails. A failure is logged at debug
	 * only when isCached() is false.
	 */
	private Object getRequest(Object object, String fieldName) {
		Object request = null;
		try {
			request = ReflectionUtility.getField(object, fieldName);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.debug("Error getting request: ", e);
			}
		}
		return request;
	}

	@Override
	protected boolean isAsync() {
		// Marks this exit point as asynchronous for the base class.
		return true;
	}

	@Override
	protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
												Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext,
												IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
												IErrorObject errorObject, ADLevel logLevel) {
		// The base class fills the snapshot first. What is returned is the result of
		// AsyncExitPointUtil adding the async exit property for this context.
		SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context,
																   requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);

		return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
	}
}
