/*
 * Marks the start of an asynchronous Vert.x HTTP entry, with the marking logic inherited from
 * AAsyncEntryMarkerInterceptor. The only Vert.x-specific part is the payload choice: the
 * intercepted object itself is the key the async machinery works with. The completion interceptor
 * in this package also returns its intercepted object as payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{

	private static final String INTERCEPTOR = "VertxHttpEntryMarkerInterceptor";
	private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpEntryMarkerInterceptor.ordinal();
	private static final String NAME = "com.fenvetra." + INTERCEPTOR;
	private static final String DESCRIPTION = "entry.vertx.http." + INTERCEPTOR;

	@Inject
	public VertxHttpEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, ThreadLocalManager threadLocalManager, AsyncTransactionUtil transactionUtil, AsyncPayloadContextMap asyncPayloadContextMap)
	{
		// The superclass takes its arguments in a different order from this constructor, so they
		// are rearranged here. Keep this mapping in step if either signature changes.
		super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
	}

	public int getInterceptorId()
	{
		return ID;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	@Override
	protected Object getAsyncPayload(Object invokedObject, Object[] paramValues)
	{
		// The argument array is ignored, and the payload is whatever object the instrumented
		// method was invoked on.
		return invokedObject;
	}
}
