/*
 * Exit-point interceptor for RabbitMQ publishes, reported as JMS exit calls that feed metrics.
 * When a call begins it checks whether custom correlation is disabled for RABBIT_MQ. If not, it
 * marks both correlation and trace context as needed on the current thread through the header
 * helper, then creates a RabbitMqCurrentExitCall from the channel and arguments. Header writing
 * happens in the helper, so this class leaves its own propagation hooks empty and turns
 * correlation off at method begin and end. Backends resolve through the shared
 * RabbitMqBackendResolver at method begin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RabbitMqExitPointInterceptor extends AFastTransactionExitPointInterceptor {
    private static final String NAME = "com.fenvetra.tm.jms.RabbitMqExitPointInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.RabbitMqExitPointInterceptor.ordinal();

    private final RabbitMqClientHeaderInjectionHelper injectionHelper;

    @Inject
    public RabbitMqExitPointInterceptor(
            final RabbitMqClientHeaderInjectionHelper injectionHelper
    ) {
        this.injectionHelper = injectionHelper;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returning null here means no thread is marked, so the helper's add methods write nothing
        // for this publish.
        if(TransactionMonitoringService.getTransactionMonitor().getExitCallMonitoringConfig().disableCustomCorrelation("RABBIT_MQ")){
            return null;
        }
        // The helper acts on these marks only when an add method later runs on this same thread.
        injectionHelper.markAsCorrelationNeededOnCurrentThread();
        injectionHelper.markAsTraceContextNeededOnCurrentThread();
        return new RabbitMqCurrentExitCall(aFastTransactionExitPointInterceptor, invokedObject, paramValues);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // The same singleton that RabbitMqExitPointDelegate configures, so discovery settings
        // applied there take effect here.
        return RabbitMqBackendResolver.getInstance();
    }

    /**
     * Left empty because headers are added through RabbitMqClientHeaderInjectionHelper once the
     * thread is marked.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) { }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        // Builds "exchange/routingKey" from the first two arguments: ("logs", "info") gives
        // "logs/info", (null, "info") gives "info", and ("logs", null) gives "logs/".
        StringBuilder sb = new StringBuilder();
        if(paramValues[0] != null) {
            sb.append(paramValues[0]).append("/");
        }
        if(paramValues[1] != null) {
            sb.append(paramValues[1]);
        }
        exitCallDetail.setDetailString(sb.toString());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Host resolution runs when the call begins, before the publish executes.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Correlation is off at both ends because the thread marks set in createCurrentExitCall drive
     * header injection instead.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return NAME;
    }
}
