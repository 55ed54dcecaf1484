/*
 * Supplies the two objects an async WSO2 HTTP completion needs, both read by reflection. The
 * payload comes from the intercepted object's getInboundRequestMsg getter, and the Netty HTTP
 * response comes from the first call argument's getNettyHttpResponse getter. If a lookup fails,
 * null is returned instead of throwing, and the failure is logged at debug level only when the
 * ReflectionException is not marked as cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2AsyncEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor {
    private static final String INTERCEPTOR = "WSO2AsyncEntryCompletionInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.Wso2AsyncEntryCompletionInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.WSO2AsyncEntryCompletionInterceptor";
    private static final String DESC = "entry.wso2.http.WSO2AsyncEntryCompletionInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.wso2.WSO2AsyncEntryCompletionInterceptor");

    @Inject
    public WSO2AsyncEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil, NettyV4HttpResponseReflector responseReflector,
            ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil, responseReflector, threadLocalManager);
    }

    /**
     * Returns the inbound request message of the intercepted object, or null when the reflective
     * getter cannot be invoked; paramValues is not read.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues) {
        Object payload = null;
        try {
            payload = ReflectionUtility.invokeSimpleGetter(invokedObject, WSO2Constants.GET_INBOUND_REQUEST_MESSAGE_METHOD);
        } catch (ReflectionException re) {
            // A cached ReflectionException skips logging, so a getter that keeps failing is not
            // logged again on every call.
            if (!re.isCached()) {
                logger.debug("Payload could not be fetched from invoked object", re);
            }
        }
        return payload;
    }

    /**
     * Reads the response from paramValues[0], so the intercepted method must have at least one
     * argument: an empty array throws ArrayIndexOutOfBoundsException, which the
     * ReflectionException catch does not handle.
     */
    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        Object response = null;
        try {
            response = ReflectionUtility.invokeSimpleGetter(paramValues[0], WSO2Constants.NETTY_HTTP_RESPONSE_GETTER_NAME);
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.debug("Response could not be fetched from parameters", re);
            }
        }
        return response;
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
