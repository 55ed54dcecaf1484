/*
 * Method interceptor used only to detect Vert.x. On entry to the method it is attached to, it asks
 * VertxHttpConfiguration to enable Vert.x instrumentation, which applies the Vert.x rules and
 * disables Netty unless the node property has already been set. The exit callback does nothing.
 * Its numeric id is the ordinal of VertxMarkerInterceptor in FastInterceptorClassRegistry.Id, so
 * reordering that enum changes the id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
Vertx Detection Marker Interceptor
 */
@Singleton
public class VertxMarkerInterceptor extends AFastTrackedMethodInterceptor {
    private static final String INTERCEPTOR = "VertxMarkerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.vertx.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxMarkerInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http.VertxMarkerInterceptor");

    private final VertxHttpConfiguration vertxHttpConfiguration;

    @Inject
    public VertxMarkerInterceptor(VertxHttpConfiguration configuration){
        this.vertxHttpConfiguration = configuration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Runs on every entry, but enableVertx does little once Vert.x is enabled or once the
        // property has been set.
        logger.debug("Trying to enable vertx");
        vertxHttpConfiguration.enableVertx();
        // Returns null because there is no state to pass on; the exit callback ignores it anyway.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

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
