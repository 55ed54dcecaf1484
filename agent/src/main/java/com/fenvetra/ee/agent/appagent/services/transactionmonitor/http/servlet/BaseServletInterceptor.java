/*
 * Captures the request URI of a servlet call for error URL reporting and clears it when the call
 * ends. The begin hook first checks the transaction monitor's capture setting and lazily fetches
 * the error monitor. Only when both allow capture does it read getRequestURI from the first
 * argument by reflection into HTTPInfo. The end hook always calls HTTPInfo.cleanup, and the two
 * should methods return true so that both hooks run. The returned state is always null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class BaseServletInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BaseServletInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.BaseServletInterceptor.ordinal();
    /**
     * Filled lazily on first use; volatile, so a value written by one thread is visible to the
     * others.
     */
    private volatile ErrorMonitor errorMonitor;

    /**
     * Records the request URI of the first parameter for error URL capturing.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        if (!TransactionMonitoringService.getTransactionMonitor().isCaptureErrorURLs()) {
            return null;
        }
        // getErrorMonitor stores into the field, so the field is read directly afterwards and the
        // return value is ignored.
        if (errorMonitor == null) {
            getErrorMonitor();
        }

        if (!errorMonitor.isCapturingErrorURLs()) {
            return null;
        }

        // Takes the first argument as the request; shouldPassParamsToOnMethodBegin returns true so
        // that paramValues is supplied.
        Object httpRequest = paramValues[0];
        try {
            Object uri = ReflectionUtility.invokeSimpleGetter(httpRequest, "getRequestURI");
            if (uri != null) {
                String uriString = uri.toString();
                HTTPInfo.setRequestURI(uriString);
            } else {
                HTTPInfo.setRequestURI(null); // cleanup, just in case
            }
        } catch (ReflectionException e) {
            // Warns only when the exception is not marked as cached; in either case the hook
            // continues and returns null.
            if (!e.isCached()) {
                logger.warn("Error in getting servlet URL " + e);
            }
        }

        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        HTTPInfo.cleanup();
    }

    public String getName() {
        return "com.fenvetra.BaseServletInterceptor";
    }


    public String getDescription() {
        return "entry.servlet.Base";
    }

    public int getInterceptorId() {
        return ID;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Required so that onMethodEndTracked runs and clears HTTPInfo after every call.
     */
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    private ErrorMonitor getErrorMonitor() {
        if (errorMonitor == null) {
            errorMonitor = TransactionMonitoringService.getTransactionMonitor().getErrorMonitor();
        }
        return errorMonitor;
    }
}
