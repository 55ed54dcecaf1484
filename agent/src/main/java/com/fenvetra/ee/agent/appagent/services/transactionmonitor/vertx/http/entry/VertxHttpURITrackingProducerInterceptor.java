/*
 * When an instrumented Vert.x HTTP server request method ends, this interceptor reflectively calls
 * connection() and uri() on the request object. If both results are non-null, it records the URI
 * string under the connection object in the transaction monitor's across-thread correlation info.
 * VertxHttpURIExtractor removes that entry as its fallback when it cannot read the URI from the
 * connection's current request. The base producer end handling runs afterwards in every case.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpURITrackingProducerInterceptor extends ActivityInProcessProducerInterceptor {


    private static final String INTERCEPTOR = "VertxHttpURITrackingProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "error.vertx.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxHttpUriTrackingProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http." + VertxHttpURITrackingProducerInterceptor.class.getSimpleName());

    @Inject
    public VertxHttpURITrackingProducerInterceptor(Lazy<TransactionMonitoringService> tms) {
        super(tms);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        try {
            // If connection() fails, uri() is never invoked, and control jumps straight to the
            // catch block.
            Object connection = ReflectionUtility.invokeMethod(invokedObject, "connection");
            Object uriObject = ReflectionUtility.invokeMethod(invokedObject, "uri");
            // The URI object is converted to a String, so the string form is what gets stored and
            // later returned by the extractor.
            String uri = uriObject !=null ? uriObject.toString() : null;
            logger.debugParams("tracking uri : {} from HttpServerRequestImpl with Http1xServerConnection as payload ", new Object[]{uri});
            TransactionMonitor txMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
            // Nothing is recorded unless both values are present, which avoids a null key or null
            // value in the correlation info.
            if(connection!=null && uri!=null) {
                txMonitor.trackObjectAcrossThreadsCorrelationInfo(connection, uri);
            }

        } catch (ReflectionException e){
            // Only exceptions whose isCached() is false are logged at error level.
            if (!e.isCached()) {
                logger.error("Error in getting uri from HttpServerRequest",e);
            }

        }
        // This sits outside the try block, so the base end logic runs even when the reflective
        // calls throw.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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

}
