/*
 * Marks the current request as a POJO transaction when a legacy Play controller method begins,
 * then hands off to the inherited POJO entry-point begin handling. Detection is forced on, and the
 * interceptor reports a fixed registry id, name, description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

@Deprecated
public class PlayFrameworkEntryPointInterceptor extends APOJOEntryPointInterceptor {
    private static final int ID = FastInterceptorClassRegistry.Id.PlayFrameworkEntryPointInterceptor.ordinal();
    private static final String NAME = "PlayFrameworkEntrypoint";
    private static final String DESC = "entry.scala.play.PlayFrameworkEntrypoint";

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The request context is set first, before the inherited begin handling runs; the two
        // trailing arguments are passed as null.
        TransactionMonitoringService.getTransactionMonitor().setCurrentRequestContext("POJO",
                BusinessTransactionType.POJO, null, null);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        // Returns true unconditionally, overriding the inherited answer.
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.pojo." + PlayFrameworkEntryPointInterceptor.class.getSimpleName();
    }
}
