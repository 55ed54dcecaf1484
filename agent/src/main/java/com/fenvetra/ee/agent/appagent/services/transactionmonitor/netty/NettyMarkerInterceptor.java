package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marker interceptor that disables netty instrumentation when triggered.
 */
@Singleton
public class NettyMarkerInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * Concrete class in charge of the functionality.
     */
    private static final String INTERCEPTOR = "NettyMarkerInterceptor";
    /**
     * Interceptor name
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * Interceptor description
     */
    private static final String DESC = "entry." + INTERCEPTOR;

    /**
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor#getInterceptorId()
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyMarkerInterceptor.ordinal();

    /**
     * Class specific Adlogger instance. Logger names start with "com.fenvetra.tm"
     *  to inherit the log-levels control
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.NettyMarkerInterceptor");

    /**
     * Shared configuration. The marker can only disable netty through it while no node property
     * has been received.
     */
    private final NettyConfiguration nettyConfiguration;

    @Inject
    public NettyMarkerInterceptor(NettyConfiguration configuration) {
        nettyConfiguration = configuration;
    }

    /* (non-Javadoc)
     * Calls {@link NettyConfiguration#disableNetty()} to disable instrumentation.
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.IFastTrackedMethodInterceptor#
     * onMethodBeginTracked(java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], int)
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, final Object[] paramValues, final int transformationId) {
        logger.debug("Trying to disable Netty instrumentation.");
        // Runs on every intercepted call. Once a node property has been seen this does nothing but
        // log.
        nettyConfiguration.disableNetty();
        // Returns no state, so onMethodEndTracked has nothing to work with.
        return null;
    }

    /* (non-Javadoc)
     * No-op method
     * @see com.fenvetra.ee.agent.appagent.services.bciengine.IFastTrackedMethodInterceptor#onMethodEndTracked(java.lang.Object, java.lang.Object, java.lang.String, java.lang.String, java.lang.Object[], java.lang.Throwable, java.lang.Object, int)
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   final Object[] paramValues, final Throwable thrownException, final Object returnValue, final int txId) {
    }


    public int getInterceptorId() {
        // Id taken from the enum ordinal, so reordering that enum changes it.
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
