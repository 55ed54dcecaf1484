/*
 * Handles the start side of an asynchronous outgoing gRPC call. Almost all of the work is
 * inherited from AAsyncExitPointStartInterceptor. This class adds a gRPC-enabled check on the end
 * hook and uses the hook's context object as the payload. It also labels the exit as a web service
 * with a fixed id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcAsyncExitStartInterceptor extends AAsyncExitPointStartInterceptor {
    private static final String INTERCEPTOR = "GrpcAsyncExitStartInterceptor";
    private static final String NAME = "com.fenvetra.grpc.GrpcAsyncExitStartInterceptor";
    private static final String DESCRIPTION = "exit.grpc.GrpcAsyncExitStartInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcAsyncExitStartInterceptor");
    /**
     * Ordinal of this class's entry in FastInterceptorClassRegistry.Id, reported by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncExitStartInterceptor.ordinal();
    private final GrpcConfiguration grpcConfiguration;

    @Inject
    public GrpcAsyncExitStartInterceptor(ATEPConstructorArgs init, GrpcConfiguration grpcConfiguration) {
        super(init);
        this.grpcConfiguration = grpcConfiguration;
    }

    @Override
    public void onMethodEndTracked(Object context, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable exception, Object returnValue, int transactionId) {
        // Only the end hook checks the flag, and the begin hook is inherited unchanged. With gRPC
        // disabled, the base class's begin work still runs but its end work is skipped.
        if (!this.grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return;
        }
        super.onMethodEndTracked(context, invokedObject, className, methodName, paramValues, exception, returnValue, transactionId);
    }

    @Override
    protected Object getPayload(Object context, Object returnValue, Object[] paramValues) {
        // The payload is the context object itself, and returnValue and paramValues are ignored.
        return context;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Matches the exit type reported by GrpcAsyncExitEndInterceptor.
        return TransactionExitPointType.WEB_SERVICE;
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
        return DESCRIPTION;
    }
}
