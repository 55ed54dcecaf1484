/*
 * Intercepts a tracked method and, on entry, removes the cross-thread correlation entry keyed by
 * the call's third argument from the transaction monitor. Nothing happens on exit. The begin hook
 * always returns null, so no state reaches the end hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class holds implementation details required for cleaning up any leftovers from Nettyv4
 */
@Singleton
public class NettyV4ExitMarkerInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * NAME and DESC are both derived from this string. For example, NAME becomes
     * "com.fenvetra.NettyV4ExitMarkerInterceptor" and DESC becomes
     * "exit.netty.v4.http.NettyV4ExitMarkerInterceptor".
     */
    private static final String INTERCEPTOR = "NettyV4ExitMarkerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.NettyV4ExitMarkerInterceptor.ordinal();
    /**
     * The logger category prefixes the full NAME, giving
     * com.fenvetra.tm.netty.v4.com.fenvetra.NettyV4ExitMarkerInterceptor.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4." + NAME);

    private final TransactionMonitor txMonitor;

    @Inject
    public NettyV4ExitMarkerInterceptor(TransactionMonitoringService tms) {
        // The monitor is fetched once at construction and reused for every intercepted call.
        this.txMonitor = tms.getTransactionMonitorInstance();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // Removes a channel promise still left in the across threads correlation info map.
        if ( paramValues[2] != null && txMonitor.lookupObjectAcrossThreadsCorrelationInfo(paramValues[2]) != null){
            // Because the lookup comes first, remove runs only when an entry exists, and the trace
            // line is written only when remove returns a non-null value. The hooked method must
            // pass at least three parameters, since the third is read here.
            if ( txMonitor.removeObjectAcrossThreadsCorrelationInfo(paramValues[2]) != null){
                logger.trace("Removed the channel promise for the current request.");
            }
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // do nothing
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Must stay true, because the begin hook reads the third parameter value.
        return true;
    }

    @Override
    public int getInterceptorId() {
        // Ordinal of this interceptor's constant in the registry's Id enum.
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
