/*
 * Marks the start of async gRPC entry work so that it can later be tied back to its transaction.
 * After a tracked method ends, the interceptor checks the gRPC configuration. If monitoring is
 * enabled, it calls the superclass handleMarkAndProcess with the invoked object and the
 * parameters. The superclass then asks getAsyncPayload for the payload, which is the call's first
 * parameter. The interceptor also reports that parameters must be passed to it, so the parameter
 * array is available.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcAsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {

    private static final String INTERCEPTOR = "GrpcAsyncEntryMarkerInterceptor";
    private static final String NAME = "com.fenvetra.grpc.GrpcAsyncEntryMarkerInterceptor";
    private static final String DESCRIPTION = "entry.grpc.GrpcAsyncEntryMarkerInterceptor";
    /**
     * The id is an enum ordinal, so it shifts if constants in FastInterceptorClassRegistry.Id are
     * reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncEntryMarkerInterceptor.ordinal();
    private final GrpcConfiguration grpcConfiguration;

    @Inject
    public GrpcAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration, AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil, ThreadLocalManager tlManager, GrpcConfiguration grpcConfiguration) {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, tlManager);
        this.grpcConfiguration = grpcConfiguration;
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
    
    /**
     * Marking happens at method end rather than at begin. When gRPC is disabled, this method does
     * nothing, and state, thrownException and returnValue are never read.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, 
        Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
            if (this.grpcConfiguration.isEnabled()) {
                   this.handleMarkAndProcess(invokedObject, paramValues);
            }
    }

    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues) {
        // This requires the intercepted method to have at least one parameter; an empty array
        // would throw ArrayIndexOutOfBoundsException.
        return paramValues[0];
    }

    /**
     * Returns true so the parameter values are passed along, which getAsyncPayload needs in order
     * to read paramValues[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }
}
