/*
 * Adds stored cookies and headers to Play HTTP responses when end-user monitoring is enabled.
 * Nothing happens when a method begins. When the intercepted method ends, the interceptor takes
 * the current transaction from the thread-local context and fetches its cookie and header map
 * store. It then writes them through the Netty reflector, either onto a response object directly
 * or onto the headers of a Result when the Akka server mode is on. Any missing piece along that
 * path makes it return without changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.CookieHeaderMapDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayResponseInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.play.PlayResponseInterceptor");
    private static final String NAME = "com.fenvetra.PlayResponseInterceptor";
    private static final String DESCRIPTION = "play.PlayResponseInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.PlayResponseInterceptor.ordinal();

    private final ThreadLocalManager threadLocalManager;
    private final NettyHttpResponseReflector nettyResponseReflector;
    private final PlayConfiguration playConfiguration;
    /**
     * Obtained from the global singleton at construction rather than injected, which is why the
     * factory does not supply it.
     */
    private final AgentEUMConfiguration eumConfiguration;

    @Inject
    public PlayResponseInterceptor(ThreadLocalManager threadLocalManager,
                                   NettyHttpResponseReflector nettyResponseReflector,
                                   PlayConfiguration playConfiguration) {
        this.threadLocalManager = threadLocalManager;
        this.nettyResponseReflector = nettyResponseReflector;
        this.playConfiguration = playConfiguration;
        this.eumConfiguration = AgentEUMConfiguration.getInstance();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The begin hook ignores its arguments, so parameters need not be passed to it.
        return false;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transform) {
        // The begin hook returns null as its state; onMethodEndTracked never reads its state
        // argument.
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Works from whatever object the intercepted call produced, and exits early at each stage. It
     * stops if EUM is disabled, if there is no current transaction, if no cookie map store is
     * attached, or if there is no response object.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable exception, Object returnValue, int transform) {

        // Check if we can add the cookies
        if (!eumConfiguration.isEnabled()) {
            return;
        }

        logger.debugParams("Eum enabled at {}", new Object[]{getName()});

        // The extract-or-create call yields a business transaction context. Its current
        // transaction can still be null when no transaction is active on this thread, hence the
        // check below.
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();

        if (ctc == null) {
            return;
        }

        logger.debug("Adding cookies to PlayResponse");

        // Get the Cookie map
        CookieHeaderMapDataStore cookieMapDataStore = (CookieHeaderMapDataStore) ctc.getRequestDataStoreMetadata(RequestDataStoreMetadataType.COOKIE_HEADER_MAP);

        if (cookieMapDataStore == null) {
            return;
        }

        Object response = returnValue;
        if ("<init>".equals(methodName)) {
            // For a constructor the response is the object being constructed
            response = invokedObject;
        }

        if (response == null) {
            return;
        }

        // The branches below test name substrings in order. A class whose simple name contains
        // both words, for example ResultResponse, takes the Response branch.
        String simpleClassName = response.getClass().getSimpleName();

        // For response objects, the cookies and headers are written onto the response itself
        // through the reflector.
        if (simpleClassName.contains("Response")) {
            nettyResponseReflector.addCookiesToResponse(cookieMapDataStore.getCookieMap(), response);
            nettyResponseReflector.addHeadersToResponsePlay(cookieMapDataStore.getHeaderMap(), response);
        } else if (simpleClassName.contains("Result") && playConfiguration.isPlayWithAkkaServerEnabled()) {
            // Resolves the getter chain header, then headers, reflectively. Both reflector calls
            // below then operate on that same headers object.
            Object resultHeaders = ReflectionUtility.invokeSimpleGetterRecursiveWithString(response, "header.headers");
            nettyResponseReflector.addCookiesToResult(cookieMapDataStore.getCookieMap(), resultHeaders);
            nettyResponseReflector.addHeadersToResult(cookieMapDataStore.getHeaderMap(), resultHeaders);
        } else {
            logger.debugParams("Unhandled Response Class Type {}", new Object[]{response.getClass().getName()});
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true, since all of this interceptor's work happens in the end hook.
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        // Required because, for non-constructor methods, the response is the return value. Without
        // it, returnValue would not be passed in and only constructors could be handled.
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
