/*
 * Entry-point interceptor for HTTP requests handled by TIBCO. It reuses the Apache NIO
 * interceptor's flow and overrides only the hooks that find and wrap the request. getHttpRequest
 * picks the request out of the intercepted call's arguments. initRequestPayload wraps that request
 * in a TibcoHttpRequest taken from the business-transaction context's cache. The remaining
 * overrides return fixed identity values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.TibcoHttpRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ApacheHttpNioInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TibcoHttpEntryPointInterceptor extends ApacheHttpNioInterceptor {

    private static final String NAME = "TibcoHttpEntryPointInterceptor";
    /**
     * The ordinal of this interceptor's entry in the registry enum, so reordering that enum
     * changes the ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.TibcoHttpEntryPointInterceptor.ordinal();
    private static final String DESC = "com.fenvetra.TibcoHttpEntryPointInterceptor";


    @Inject
    public TibcoHttpEntryPointInterceptor(ATEPConstructorArgs args, IConfigManager configurationManager) {
       super(args, configurationManager);
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The request is taken to be the first argument. With a null or empty array this returns
        // null rather than throwing.
        if (paramValues != null && paramValues.length >= 1) {
            return paramValues[0];
        } else {
            return null;
        }
    }

    @Override
    protected ServletRequest initRequestPayload(IBTContext btContext, Object request, Object invokedObject, String className) {
        // The payload object comes from the context's per-type cache; init fills it with this
        // request, the invoked object and the class name, and its result is what gets returned.
        TibcoHttpRequest payload = (TibcoHttpRequest)btContext.getCachedPayloadInstance(TibcoHttpRequest.class);
        return payload.init(request, invokedObject, className);
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        // A constant true, so transaction detection is not switched by any setting at this level.
        return true;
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
    public String getLoggerName() {
        // Unlike DESC, the logger name adds a "TIBCO." segment before the simple name.
        return "com.fenvetra.TIBCO." + NAME;
    }
}
