/*
 * Puts the in-process producer behaviour of ActivityInProcessProducerInterceptor behind a Netty
 * on/off switch. Both the begin and end hooks read NettyConfiguration.isEnabled() on every call.
 * When it is false, they log at debug level and skip the superclass; otherwise they delegate
 * unchanged. The transaction monitoring service reaches the superclass as a Lazy.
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

@Singleton
public class NettyV4ExitProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "NettyV4ExitProducerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitProducerInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    private final NettyConfiguration nettyConfiguration;

    @Inject
    public NettyV4ExitProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                          NettyConfiguration nettyConfiguration) {
        super(transactionMonitoringService);
        this.nettyConfiguration = nettyConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Checked per call rather than at construction, so a configuration change takes effect on
        // the next intercepted call.
        if(!nettyConfiguration.isEnabled()){
            logger.debug("Returning as Netty Configuration is disabled");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // If the switch turns off between begin and end, the superclass end hook is skipped. If it
        // turns on, the superclass end hook receives the null state that the disabled begin hook
        // returned.
        if(!nettyConfiguration.isEnabled()){
            logger.debug("Returning as Netty Configuration is disabled");
            return ;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected IADLogger getLogger() {
        // Hands this class's logger to the superclass, so its messages use this interceptor's
        // category.
        return logger;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getDescription() {
        return DESC;
    }



}
