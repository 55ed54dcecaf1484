/*
 * Intercepts a method on an Akka object that other code has linked to an HTTP request through the
 * transaction monitor's cross-thread correlation store. On method entry it removes that link and
 * gives the request to AkkaHttpIntrospector. If the invoked object's value.value chain holds an
 * HttpResponse, it links the request to that response, so the request can be found again where the
 * response is handled. Nothing is done on method exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpRequestRetrieverInterceptor extends AFastTrackedMethodInterceptor {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AkkaHttpRequestRetrieverInterceptor");
	private static final String INTERCEPTOR = "AkkaHttpRequestRetrieverInterceptor";
	private static final String NAME = "com.fenvetra.scala.AkkaHttpRequestRetrieverInterceptor";
	private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpRequestRetrieverInterceptor.ordinal();
	private static final String DESC = "entry.scala.akka.http.AkkaHttpRequestRetrieverInterceptor";

	private final TransactionMonitor txMonitor;

	@Inject
	public AkkaHttpRequestRetrieverInterceptor(ATEPConstructorArgs args) {
		this.txMonitor = args.getTransactionMonitor();
	}

	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// Removing the link means each link is used once; a second call on the same object finds
		// null and only logs.
		Object request = txMonitor.removeObjectAcrossThreadsCorrelationInfo(invokedObject);
		if (request != null) {
			AkkaHttpIntrospector.setAkkaRequest(request);
			Object response = ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, "value.value");
			// The class-name check is a substring test, so any class whose name contains
			// HttpResponse qualifies.
			if (response != null && ReflectionUtility.getClassName(response).contains("HttpResponse")) {
				txMonitor.trackObjectAcrossThreadsCorrelationInfo(response, request);
			}
		}
		logger.debugParams("Request Object retrieved is = {}", request);
		// Returns no state, and onMethodEndTracked ignores its state argument.
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

	}

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}
}
