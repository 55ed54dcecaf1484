/*
 * An entry-point interceptor for intercepted Spring bean methods. It builds the match payload from
 * the call's receiver, class, method and arguments, and reports its entry-point type as
 * SPRING_BEAN. A call counts as carrying correlation when the RMI correlation holder has a header.
 * Snapshot display naming is skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;

public class SpringBeanInterceptor extends ATransactionEntryPointInterceptor {

    private static final int ID =
            FastInterceptorClassRegistry.Id.SpringBeanInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SpringBeanInterceptor";
    private static final String DESCRIPTION = "entry.spring.Identifier";

    /**
     * The payload comes from btContext for the BasicMatchPointPayload class. init then overwrites
     * it with this call's values.
     */
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
            String methodName, Object[] paramValues, int transformationId) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload) btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
        payload.init(invokedObject, className, methodName, paramValues);
        return payload;
    }

    public int getInterceptorId() {
        return ID;
    }

    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        // no need for this
    }

    /**
     * The call's arguments are ignored. Only the header in the current RMI correlation holder
     * decides the result.
     */
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName,
            Object[] paramValues) {
        return (RMICorelationHolder.getRMICorelationHolder().getHeader() != null);
    }

    /**
     * The same key that BeanResolveInterceptor uses to look up the Spring bean delegate.
     */
    public String getEntryPointType() {
        return "SPRING_BEAN";
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

}
