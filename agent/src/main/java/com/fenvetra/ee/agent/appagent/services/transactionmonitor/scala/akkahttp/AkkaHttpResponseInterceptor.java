/*
 * At the end of the intercepted method, when EUM configuration is enabled and the thread has a
 * current transaction, copies the cookies and headers stored in that transaction's
 * COOKIE_HEADER_MAP metadata onto the method's return value. The actual writing into the response
 * object is done by AkkaHttpResponseReflector; the ThreadLocalManager supplies the transaction
 * context. The begin callback does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.CookieHeaderMapDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpResponseInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.scala.AkkaHttpResponseInterceptor");

    private static final String NAME = "com.fenvetra.AkkaHttpResponseInterceptor";

    private static final String DESC = "entry.scala.akka.http." + NAME;

    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpResponseInterceptor.ordinal();

    private final ThreadLocalManager threadLocalManager;
    /**
     * Does the reflective edits on the response; its addHeadersToResponse is protected and is
     * reachable here because both classes share a package.
     */
    private final AkkaHttpResponseReflector akkaHttpResponseReflector;

    @Inject
    public AkkaHttpResponseInterceptor(ThreadLocalManager threadLocalManager, AkkaHttpResponseReflector akkaHttpResponseReflector) {
        this.threadLocalManager = threadLocalManager;
        this.akkaHttpResponseReflector = akkaHttpResponseReflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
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
    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue, int methodId) {
        // The configuration check comes first, so with EUM disabled no transaction context is
        // looked up or created.
        if (!AgentEUMConfiguration.getInstance().isEnabled()) {
            return;
        }
        // No current transaction means there is no metadata to read, so the response is left
        // untouched.
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        if (ctc == null) {
            return;
        }
        // The cast assumes that whatever is stored under COOKIE_HEADER_MAP is a
        // CookieHeaderMapDataStore; a missing entry gives null and is handled below.
        CookieHeaderMapDataStore cookieMapDataStore = (CookieHeaderMapDataStore)
                ctc.getRequestDataStoreMetadata(RequestDataStoreMetadataType.COOKIE_HEADER_MAP);
        // returnValue is the response being built; it is only non-null here because
        // shouldPassReturnValueToOnMethodEnd returns true.
        if (cookieMapDataStore != null && returnValue != null) {
            // Cookies and headers are handled independently: an empty cookie map still lets a
            // non-empty header map through, and the reverse.
            if (cookieMapDataStore.getCookieMap() != null && cookieMapDataStore.getCookieMap().size() > 0) {
                logger.debugParams("Setting cookies in response: {}", returnValue);
                akkaHttpResponseReflector.addCookiesToResponse(cookieMapDataStore.getCookieMap(), returnValue);
            }
            // Runs after the cookie step, so headers are appended to whatever header list the
            // cookie step left on the response.
            if (cookieMapDataStore.getHeaderMap() != null && cookieMapDataStore.getHeaderMap().size() > 0) {
                logger.debugParams("Setting headers in response: {}", returnValue);
                akkaHttpResponseReflector.addHeadersToResponse(cookieMapDataStore.getHeaderMap(), returnValue);
            }
        }

    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd(){
        return true;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
