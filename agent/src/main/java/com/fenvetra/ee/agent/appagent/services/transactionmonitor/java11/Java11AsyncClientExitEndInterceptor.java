/*
 * Ends the exit call of an asynchronous Java 11 HttpClient request when the intercepted method
 * finishes. The request object is read by reflection from the intercepted object's "currentreq"
 * field. Java11AsyncClientReflectorUtils turns it into an HTTPHost, and the same instance is the
 * key for the transaction monitor's correlation lookup. The same request is returned as payload.
 * Snapshots report the exit as HTTP, with the scrubbed display URL as detail.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *  Ends the asynchronous Java11 HttpClient exit call, using the request held in the "currentreq" field.
 */
@Singleton
@SuppressWarnings("unused")
public class Java11AsyncClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {
	/**
	 * Ordinal of this interceptor in the fast interceptor registry's Id enum, returned by
	 * getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.Java11AsyncClientExitEndInterceptor.ordinal();
	private static final String INTERCEPTOR = "AsyncJava11AsyncClientExitEndInterceptor";
	/**
	 * Evaluates to "com.fenvetra.java11.AsyncJava11AsyncClientExitEndInterceptor", because
	 * INTERCEPTOR carries its own "Async" prefix.
	 */
	private static final String NAME = Java11AsyncClientConstants.JAVA11_NAME_PREFIX + INTERCEPTOR;
	private static final String DESC = "exit.http." + INTERCEPTOR;
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.java11.client." + INTERCEPTOR);

	/**
	 * Fetched once from the registry in the constructor and returned for every transformation id.
	 */
	private final ADDRegistrationInfo java11AsyncClientADDRegInfo;
	private final Java11AsyncClientReflectorUtils java11AsyncClientReflectorUtils;

	@Inject
	public Java11AsyncClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
											   AsyncExitADDRegistrar exitADDRegistrar, Java11AsyncClientReflectorUtils java11AsyncClientReflectorUtils,
											   SensitiveDataScrubber sensitiveDataScrubber) {
		super(args, exitADDRegistrar, sensitiveDataScrubber);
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
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
													Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// Each missing piece returns null, so no exit call is built when the request cannot be
		// read or no host can be derived from it.
		Object httpRequest = getRequest(invokedObject);
		if (httpRequest == null) {
			logger.debug("HttpRequest is null");
			return null;
		}

		HTTPHost httpHost = java11AsyncClientReflectorUtils.getHttpHost(httpRequest);
		if (httpHost == null) {
			logger.debug("Could not create HTTPHost");
			return null;
		}

		// The lookup is keyed on the request instance just read, so correlation info is found only
		// if it was stored under this same object.
		AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(httpRequest);
		if (correlationInfo != null) {
			return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
		}

		// Without correlation info the call is still recorded, as a plain HTTPCurrentExitCall
		// carrying only the host.
		logger.debug("Could not find correlation info");
		return new HTTPCurrentExitCall(this, httpHost);
	}

	@Override
	protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
		// Reads the "currentreq" field afresh rather than reusing the value from
		// createCurrentExitCall.
		return java11AsyncClientReflectorUtils.getHttpHost(getRequest(invokedObject));
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues,
													  Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
		// The shared HTTPBackendResolver instance is used whatever the arguments, exception or
		// return value.
		return HTTPBackendResolver.getInstance();
	}

	@Override
	protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
		return java11AsyncClientADDRegInfo;
	}

	@Override
	protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
		// The payload is the same request object that served as the correlation lookup key.
		return getRequest(invokedObject);
	}

	/**
	 * Returns the "currentreq" field value, or null if reflection fails. The failure is logged at
	 * debug only when isCached() is false, so failures marked cached produce no log line.
	 */
	private Object getRequest(Object invokedObject) {
		Object request = null;
		try {
			request = ReflectionUtility.getField(invokedObject, Java11AsyncClientConstants.CURRENT_REQUEST);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.debug("Error getting request", e);
			}
		}
		return request;
	}

	@Override
	protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
		// The cast relies on the exit call being an HTTPCurrentExitCall. The URL is passed through
		// the scrubber before it reaches the snapshot.
		HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
		return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.HTTP;
	}
}
