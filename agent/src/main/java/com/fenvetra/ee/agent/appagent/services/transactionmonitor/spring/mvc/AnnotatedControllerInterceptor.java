/*
 * Instruments annotated Spring controller methods as transaction entry points. initPayLoad wraps
 * the invoked controller and the call details in an AnnotatedControllerPayload taken from the
 * context's cache. addDisplayNameForSnapshot later reads that payload to put the request URL and
 * URI on the current transaction's snapshot, and to map the controller's class to its Spring bean
 * ID for snapshot display. Both methods override hooks of ATransactionEntryPointInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.BeanResolveInterceptor;
import com.fenvetra.ee.controller.api.constants.CallType;

public class AnnotatedControllerInterceptor extends ATransactionEntryPointInterceptor {

    /**
     * Ordinal of this class's constant in FastInterceptorClassRegistry.Id, so the value changes if
     * that enum's constants are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AnnotatedControllerInterceptor.ordinal();

    /**
     * Joined straight to the bean ID with no space, e.g. bean "orderController" gives "Spring
     * Controller Bean ID -orderController".
     */
    public static final String SPRING_CONTROLLER_DESC = "Spring Controller Bean ID -";

    private static final String NAME = "com.fenvetra.AnnotatedControllerInterceptor";


    private static final String DESCRIPTION = "entry.spring.AnnotatedController";





    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // The payload is taken from the context's cache, keyed by class, and not created here;
        // init fills it with this call's values, and transformationId is not passed on.
        AnnotatedControllerPayload payload = (AnnotatedControllerPayload) btContext.getCachedPayloadInstance(
                AnnotatedControllerPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
    }

    @Override
    public String getEntryPointType() {
        // Reported as SPRING_BEAN, while SpringControllerInterceptor reports SERVLET.
        return "SPRING_BEAN";
    }







    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        AnnotatedControllerPayload annotatedControllerPayload = (AnnotatedControllerPayload) payload;
        Object invokedObject = annotatedControllerPayload.getMethodEnv().getInvokedObject();

        //extract URL properties from HttpServletRequest
        ICurrentRequestContext requestContext = btContext.getCurrentRequestContext();
        // The URL property is recorded only when the request context, its HttpServletRequest and
        // the current transaction are all non-null; otherwise it is skipped, and the bean mapping
        // below still runs.
        if (requestContext != null) {
            Object httpRequest = requestContext.getHttpServletRequest();
            if (httpRequest != null) {
                if (btContext.getCurrentTransaction() != null) {
                    Snapshot snapshot = btContext.getCurrentTransaction().getSnapshot();
                    // RequestReflector reads URL and URI from the untyped request object, and both
                    // go to the snapshot's scrubAndAddUriProperty.
                    snapshot.scrubAndAddUriProperty(RequestReflector.getInstance().getURL(httpRequest), RequestReflector.getInstance().getURI(httpRequest));
                }
            }
        }

        // Keyed by the controller's runtime class name, not the className parameter, and added
        // only when BeanResolveInterceptor returns a bean ID for that class.
        String beanID = BeanResolveInterceptor.getBeanID(invokedObject.getClass().getName());
        if (beanID != null) {
            TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(invokedObject.getClass().getName(),
                    CallType.SPRING_BEAN,
                    SPRING_CONTROLLER_DESC + beanID);

        }
    }

    @Override
    public String getName() {
        return NAME;
    }



    public String getDescription() {
        return DESCRIPTION;
    }




}
