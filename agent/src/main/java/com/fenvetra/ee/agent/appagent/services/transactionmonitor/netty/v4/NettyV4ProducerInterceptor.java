/*
 * Gates a Netty 4 entry-point interceptor on the Netty configuration. On method begin, a disabled
 * configuration makes it log at debug and return null. An enabled one passes the call unchanged to
 * the inherited activity-producer logic. The other overrides return fixed identity values
 * (registry id, name, description, logger), each built once in a static field.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This interceptor is used to capture the entry-point for Netty libraries with version 4. It does nothing while the
 * Netty configuration is disabled.
 */
@Singleton
public class NettyV4ProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "NettyV4ProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "entry.netty.v4.http." + INTERCEPTOR;
    /**
     * The id is the ordinal of the matching constant in the registry enum, so reordering that enum
     * changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    private final NettyConfiguration nettyConfiguration;

    @Inject
    public NettyV4ProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                      NettyConfiguration nettyConfiguration) {
        super(transactionMonitoringService);
        this.nettyConfiguration = nettyConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The configuration is consulted on every call rather than once at construction, so the
        // enabled check always reflects its current answer.
        if (!nettyConfiguration.isEnabled()) {
            logger.debug("Returning as Netty configuration is disabled");
            // Returning null here skips the superclass logic entirely for this invocation.
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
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
    protected IADLogger getLogger() {
        return logger;
    }
}
