/*
 * Shared behaviour for interceptors that start transactions from plain method calls. getPayLoad
 * delegates to initPayLoad, which takes the BasicMatchPointPayload instance cached on the BT
 * context and fills it with the invoked object, class name, method name and arguments.
 * addDisplayNameForSnapshot passes the current request context to POJOEntryPointInterceptorUtil,
 * which adds the request URI to the snapshot. A call counts as correlated when the current BT
 * context holds either a correlation header or in-process correlation info, and service end point
 * discovery is always turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;

public abstract class APOJOEntryPointInterceptor extends ATransactionEntryPointInterceptor {

    public APOJOEntryPointInterceptor(ATEPConstructorArgs constructorArgs) {
        super(constructorArgs);
    }

    public APOJOEntryPointInterceptor() {
    }

    /**
     * The result comes only from initPayLoad, which subclasses can override to build a different
     * payload.
     */
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject,
                                         String className, String methodName, Object[] paramValues, boolean isServiceEndPoint,
                                         int transformationId) {

         IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues,
                 transformationId);

        return payload;
    }

    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The instance is fetched from the context's cache by class and re-initialised with this
        // call's values, so the cast assumes the cache returns the requested type.
        BasicMatchPointPayload payload = (BasicMatchPointPayload) btContext.getCachedPayloadInstance(BasicMatchPointPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        POJOEntryPointInterceptorUtil.addJavaPojoDisplayNameForSnapshot(btContext, logger, crc);
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {

        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        // Returns false only when both are null, so either value alone is enough to treat the call
        // as correlated.
        if ((null == btContext.getCorrelationHeader()) && null == btContext.getInProcessCorrelationInfo()) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean shouldDiscoverServiceEndPoint(int transformationId) {
        return false;
    }

    public String getEntryPointType() {
        return "POJO";
    }

    @Override
    public int getPriority() {
        // LocalPOJOEntryPointInterceptor derives its own priority from this value by subtracting
        // one.
        return 9900;
    }
}
