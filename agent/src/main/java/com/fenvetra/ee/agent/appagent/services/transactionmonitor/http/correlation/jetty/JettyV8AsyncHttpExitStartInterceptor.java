/*
 * Start interceptor for Jetty v8 asynchronous HTTP exit calls. It reports its exit point type as
 * HTTP and gives the async start logic in AAsyncExitPointStartInterceptor the first argument of
 * the intercepted call as the payload. The framework identifies it by NAME, DESCRIPTION and the
 * registry ordinal held in ID.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyV8AsyncHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor
{
	private static final String NAME = "com.fenvetra.JettyV8AsyncHttpExitStartInterceptor";
	private static final String DESCRIPTION = "exit.JettyV8AsyncHttpExitStartInterceptor";
	/**
	 * ID is the ordinal of this interceptor's entry in the FastInterceptorClassRegistry.Id enum,
	 * so reordering that enum changes the value.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.JettyV8AsyncHttpExitStartInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JettyV8AsyncHttpExitStartInterceptor");

	@Inject
	public JettyV8AsyncHttpExitStartInterceptor(ATEPConstructorArgs args)
    {
    	super(args);
    }

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public int getInterceptorId()
	{
		return ID;
	}

	@Override
	protected TransactionExitPointType getExitPointType()
	{
		return TransactionExitPointType.HTTP;
	}

	// populate the payload from intercepted call
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	/**
	 * Returns the first parameter of the intercepted call as the payload.
	 */
	@Override
	protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues)
	{
		// A null argument array gives a null payload after a debug log. Otherwise index 0 is
		// returned, which for the HttpClient.send(HttpExchange) rule in JettyV8AsyncHttpRules is
		// the exchange.
		if(paramValues==null){
			logger.debug("paramValues is null");
			return null;
		}
		return paramValues[0];
	}

}
