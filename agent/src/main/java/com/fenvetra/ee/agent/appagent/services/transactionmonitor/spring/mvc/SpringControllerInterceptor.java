/*
 * Instruments Spring controllers whose intercepted method takes the servlet request as its first
 * argument. initPayLoad builds a cached SpringMVCServletRequest payload from that request, the
 * controller object and the controller's Spring bean ID. addDisplayNameForSnapshot then maps the
 * controller class to the bean ID for snapshot display, and records the request URL and URI on the
 * current transaction's snapshot. A null controller object gives no payload from initPayLoad and
 * no work in addDisplayNameForSnapshot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.SpringMVCServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.BeanResolveInterceptor;
import com.fenvetra.ee.controller.api.constants.CallType;

public class SpringControllerInterceptor extends ATransactionEntryPointInterceptor {

    /**
     * Ordinal of this class's constant in FastInterceptorClassRegistry.Id, so it depends on the
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringControllerInterceptor.ordinal();

    /**
     * Same text as AnnotatedControllerInterceptor.SPRING_CONTROLLER_DESC, so display names from
     * both interceptors read alike.
     */
    public static final String SPRING_CONTROLLER_DESC = "Spring Controller Bean ID -";

    private static final String NAME = "com.fenvetra.SpringControllerInterceptor";


    private static final String DESCRIPTION = "entry.spring.2.Controller";





    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // A non-null controller needs paramValues to hold at least one element, because
        // paramValues[0] is read without a check.
        if (invokedObject != null) {
            //we know that the first argument is the servlet request
            Object httpRequest = paramValues[0];

            SpringMVCServletRequest payload = (SpringMVCServletRequest) btContext.getCachedPayloadInstance(SpringMVCServletRequest.class);

            // The bean ID may be null when the class is not known to BeanResolveInterceptor; it is
            // passed into the payload as it is.
            String beanID = BeanResolveInterceptor.getBeanID(invokedObject.getClass().getName());
            return payload.init(httpRequest, invokedObject, className, beanID);
        }

        return null;
    }



    @Override
    public String getEntryPointType() {
        // Reported as SERVLET, while the annotated variant reports SPRING_BEAN.
        return "SERVLET";
    }





    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        SpringMVCServletRequest springMVCPayLoad = (SpringMVCServletRequest) payload;
        Object invokedObject = springMVCPayLoad.getInvokedObject();
        // Payloads built from a null controller never reach this point, because initPayLoad
        // returns null for them; this guard covers a payload whose invoked object is null.
        if(invokedObject == null){
            return;
        }
        // The bean ID is looked up again by runtime class name instead of being read from the
        // payload; the mapping is added only when the ID is non-null.
        String beanID = BeanResolveInterceptor.getBeanID(invokedObject.getClass().getName());
        if (beanID != null) {
            TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(invokedObject.getClass().getName(),
                    CallType.SPRING_BEAN,
                    SPRING_CONTROLLER_DESC + beanID);

        }

        //extract URL properties from HttpServletRequest
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        if (crc != null) {
            // The URL and URI come from the request context's ServletRequest wrapper, not from the
            // raw request stored in the payload.
            ServletRequest servletReq = crc.getServletRequest();
            if (servletReq != null) {
                // Unlike the annotated variant, the transaction is read from the monitor; a missing
                // transaction yields no snapshot.
                ICurrentTransactionContext currentTransaction = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
                Snapshot snapshot = currentTransaction == null ? null : currentTransaction.getSnapshot();
                if (snapshot != null) {
                    snapshot.scrubAndAddUriProperty(servletReq.getUrl(), servletReq.getUri());
                }
            }
        }

    }

    /**
     * Gets name - unique name for the interceptor
     *
     * @return String - unique name
     */
    @Override
    public String getName() {
        return NAME;
    }



    public String getDescription() {
        return DESCRIPTION;
    }




}
