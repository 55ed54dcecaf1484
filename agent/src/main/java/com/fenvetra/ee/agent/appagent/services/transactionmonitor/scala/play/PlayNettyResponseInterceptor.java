/*
 * Response interceptor for Play on Netty, bound at the Netty response constructors and the
 * result-conversion methods listed in PlayForScalaRules. It reuses PlayResponseInterceptor's
 * handling. At method end, however, it defers to that handling only while the Netty configuration
 * is disabled, so adding the headers and cookies named in its log message is skipped whenever
 * NettyConfiguration reports enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayNettyResponseInterceptor extends PlayResponseInterceptor {

    /**
     * Used only as the placeholder value in the skip log message.
     */
    private static final String INTERCEPTOR = "PlayNettyResponseInterceptor";
    private static final String NAME = "com.fenvetra.PlayNettyResponseInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.play.PlayNettyResponseInterceptor");
    private static final String DESCRIPTION = "play.PlayNettyResponseInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.PlayNettyResponseInterceptor.ordinal();


    private final NettyConfiguration nettyConfiguration;


    /**
     * Injected as a singleton; the first three dependencies go to the parent, and the Netty
     * configuration is kept for the end-of-method check.
     */
    @Inject
    public PlayNettyResponseInterceptor(ThreadLocalManager threadLocalManager, NettyHttpResponseReflector nettyResponseReflector, PlayConfiguration playConfiguration, NettyConfiguration nettyConfiguration) {
        super(threadLocalManager, nettyResponseReflector, playConfiguration);
        this.nettyConfiguration = nettyConfiguration;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // Checked on every call, so the current configuration decides each method end separately.
        if (nettyConfiguration.isEnabled()) {
            logger.debugParams("Not adding EUM headers/cookies at {} as netty is enabled", new Object[]{INTERCEPTOR});
            return;
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
