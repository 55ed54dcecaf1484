/*
 * Supplies the Servlet 3 async entry-marker interceptor as a singleton that passes its four
 * collaborators to AAsyncEntryMarkerInterceptor. It fills in the identity and payload hooks that
 * the base class calls. Its payload is the innermost servlet request, found by unwrapping the
 * intercepted object with Servlet3ReflectionUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Servlet3AsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.Servlet3AsyncEntryMarkerInterceptor");
    /**
     * Taken from the enum position in FastInterceptorClassRegistry.Id, so reordering that enum
     * changes this interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Servlet3AsyncEntryMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Servlet3AsyncEntryMarkerInterceptor";
    private static final String DESCRIPTION = "async2.Servlet3AsyncEntryMarker";

    @Inject
    public Servlet3AsyncEntryMarkerInterceptor(AsyncConfiguration configuration,
                                               AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                               ThreadLocalManager threadLocalManager) {
        super(configuration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

	public int getInterceptorId() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
		Object request = null;
		try {
			request = Servlet3ReflectionUtil.getActualServletRequest(invokedObject);
		} catch (ReflectionException e) {
			logger.error("Failed to retrieve actual request using reflection for invoked object [" + invokedObject + "]", e);
		}
		return request;
	}

}
