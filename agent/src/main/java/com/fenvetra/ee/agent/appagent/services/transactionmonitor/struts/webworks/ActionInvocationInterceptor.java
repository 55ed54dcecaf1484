/*
 * Acts as the transaction entry point for Struts action invocations. For each intercepted call,
 * initPayLoad builds a cached StrutsActionPayload from the call's arguments and registers the
 * request's HTTP parameters with the transaction monitor. addDisplayNameForSnapshot then records a
 * label for the action class with the snapshot service. The fixed getters supply the interceptor's
 * registry id, entry-point type, name, description and logger name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.webworks;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.StrutsActionPayload;
import com.fenvetra.ee.controller.api.constants.CallType;

public class ActionInvocationInterceptor
        extends ATransactionEntryPointInterceptor

{
    /**
     * The id is the ordinal of this interceptor in the fast interceptor registry, so it follows
     * the enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ActionInvocationInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.ActionInvocationInterceptor";
    private static final String DESCRIPTION = "entry.struts.ActionInvocation";
    private static final String STRUTS_SERVICE_DESC = "Struts Action - ";

    public int getInterceptorId()
    {
        return ID;
    }

    public String getEntryPointType()
    {
        return "STRUTS_ACTION";
    }

    /**
     * Expects at least two arguments: the action object first and its configuration second; a null
     * first argument fails at getClass.
     */
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        Class actionClass = paramValues[0].getClass();
        Object actionConfig = paramValues[1];

        // The payload object comes from the business-transaction context's cache instead of being
        // allocated for each call, so init must reset every field the naming schemes read.
        StrutsActionPayload payload = (StrutsActionPayload)btContext.getCachedPayloadInstance(StrutsActionPayload.class);

        // The instance that init returns is the one used from here on.
        payload = payload.init(actionClass, actionConfig, invokedObject);

        // The HTTP parameters are set up before the payload is returned, so they are in place for
        // the rest of entry-point matching on this request.
        TransactionMonitoringService.getTransactionMonitor().setUpHTTPParametersForRequest(payload.getHttpParams());

        return payload;
    }

    /**
     * Labels the action class for snapshots with the configured action name when it has one, and
     * otherwise with the intercepted class name.
     */
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload)
    {
        StrutsActionPayload strutsActionPayload = (StrutsActionPayload)payload;

        // An action named login is shown as "Struts Action - login".
        if (strutsActionPayload.getActionName() != null) {
            TransactionMonitoringService.getTransactionMonitor()
                    .getSnapshotService()
                    .addClassMapping(strutsActionPayload.getActionClassName(), CallType.STRUTS_ACTION, "Struts Action - " + strutsActionPayload.getActionName());
        } else {
            TransactionMonitoringService.getTransactionMonitor()
                    .getSnapshotService()
                    .addClassMapping(strutsActionPayload.getActionClassName(), CallType.STRUTS_ACTION, className);
        }
    }

    public String getName()
    {
        return "com.fenvetra.ActionInvocationInterceptor";
    }

    public String getDescription()
    {
        return "entry.struts.ActionInvocation";
    }

    public String getLoggerName()
    {
        return "com.fenvetra.tm.struts.ActionInvocationInterceptor";
    }
}
