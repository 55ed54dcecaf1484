/*
 * An interceptor for POJO entry points that names and starts business transactions from per-rule
 * configuration. On each call, the transformation id is used to find the
 * TurboPOJOIdentifierContext among the rules matched for that transformation. That context decides
 * whether a real payload is built, whether a snapshot is taken, and how the transaction name is
 * obtained, either as a static name or by running its naming config on the call. acceptTransaction
 * then looks the name up in the transaction registry. A registered transaction is started and
 * monitored, while an unknown name is reported as discovered and no transaction starts on that
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

public class TurboPOJOIdentifier extends APOJOEntryPointInterceptor {

    /**
     * A single shared payload handed out for static names. Every pooling, acquire and release hook
     * does nothing and reports not in use or in the pool, so it can be returned on every call
     * without bookkeeping.
     */
    private static final IMatchPointPayload DUMMY_PAYLOAD = new IMatchPointPayload() {
        public boolean shouldReleaseOnEnclosingTransactionEnd() {
            return false;  //Do Nothing
        }

        public void setReleaseOnEnclosingTransactionEnd(boolean releaseOnEnclosingTransactionEnd) {
            //Do Nothing
        }

        public boolean isInUse() {
            return false;  //Do Nothing
        }

        public boolean isInPool() {
            return false;  //Do Nothing
        }

        public void release() {
            //Do Nothing
        }

        public void acquire() {
            //Do Nothing
        }
    };

    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so it changes if the constants in
        // FastInterceptorClassRegistry.Id are reordered.
        return FastInterceptorClassRegistry.Id.TurboPOJOIdentifier.ordinal();
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        return true;
    }

    @Override
    public IMatchPointPayload getPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, boolean isServiceEndPoint,
            int transformationId) {
        TurboPOJOIdentifierContext context = getPOJOContext(transformationId);

        // A static name needs no data from the call, so the per-call payload built by the
        // superclass is skipped. With no context, the superclass path is taken.
        if (context != null && context.isStaticName()) {
            return DUMMY_PAYLOAD;
        }
        return super.getPayLoad(btContext, invokedObject, className, methodName, paramValues, isServiceEndPoint, transformationId);
    }

    @Override
    protected boolean needSnapshot(int transformationId) {
        TurboPOJOIdentifierContext context = getPOJOContext(transformationId);
        // With no matching context no snapshot is taken; otherwise the context's call counter
        // decides.
        return context != null && context.needSnapshot();
    }

    /**
     * Scans the rules matched for this transformation id and returns the first whose context is a
     * TurboPOJOIdentifierContext, or null if none is. getPayLoad, needSnapshot and
     * acceptTransaction each repeat this lookup.
     */
    private TurboPOJOIdentifierContext getPOJOContext(int transformationId) {
        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();

        TransformationInfo transformationInfo = transactionMonitor.getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
        TransformationRule[] rules = transformationInfo.getMatchingTransformationRules();
        for (int i = 0; i < rules.length; i++) {
            TransformationRule rule = rules[i];
            ATransformationRuleContext context = rule.getTransformationRuleContext();

            if (context instanceof TurboPOJOIdentifierContext) {
                return (TurboPOJOIdentifierContext) context;
            }
        }
        return null;
    }

    @Override
    protected boolean acceptTransaction(IMatchPointPayload matchPointPayload, int transformationId, boolean isPendingBT, OtelParams otelParams) {
        boolean debugEnabled = logger.isDebugEnabled();
        TurboPOJOIdentifierContext context = getPOJOContext(transformationId);

        if (debugEnabled) {
            logger.debug("Context:" + context);
        }

        if (context != null) {
            TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
            String btName = null;
            // A non-empty static name takes precedence over the naming config, so the payload type
            // does not matter in that case.
            if (StringOperations.isNotEmpty(context.getStaticName())) {
                btName = context.getStaticName();
            }
            else if (context.getNamingConfig() != null) {
                if (matchPointPayload instanceof BasicMatchPointPayload) {
                    BasicMatchPointPayload payload = (BasicMatchPointPayload) matchPointPayload;
                    if (debugEnabled) {
                        logger.debug("Attempting to dynamically name transaction using payload:  [" + payload + "]");
                    }

                    MethodExecutionEnvironment methodEnv = payload.getMethodEnv();
                    // The naming config is applied to the invoked object, class and method names,
                    // parameters and return value of the call to produce the name.
                    btName = InstrumentationPointUtil.getDataForMethod(methodEnv.getInvokedObject(), methodEnv.getClassName(), methodEnv.getMethodName(), methodEnv.getParamValues(), methodEnv.getReturnValue(), context.getNamingConfig());
                }
                else if (debugEnabled) {
                    logger.debug("Expected a BasicMatchPointPayload here. Didn't find one. Not creating transaction");
                }
            }
            else {
                if (debugEnabled) {
                    logger.debug("Naming config incomplete. Not detecting a transaction.", new Throwable());
                }
            }

            if (debugEnabled) {
                logger.debug("BTName [" + btName + "]");
            }

            // A null or empty name, from any branch above, ends here with no transaction.
            if (StringOperations.isNotEmpty(btName)) {
                IBusinessTransactionRegistry registry = transactionMonitor.getTransactionRegistry();
                // Transactions are looked up by name under the "POJO" entry point type.
                AgentBusinessTransaction bt = registry.getRegisteredTransaction(btName, "POJO", null);
                if (bt != null) {
                    // Slow in-flight detection is switched off, and downstream detection switched
                    // on, before the transaction is handed to the monitor.
                    bt.setDetectInflightSlow(false);
                    if (debugEnabled) {
                        logger.debug("Starting transaction " + bt);
                    }
                    transactionMonitor.enableDownstreamTransactionDetection();
                    transactionMonitor.addTransactionToMonitor(bt);
                    return true;
                }
                else {
                    if (debugEnabled) {
                        logger.debug("Registering transaction " + btName);
                    }
                    // An unknown name is reported as a newly discovered POJO transaction and
                    // downstream detection is disabled. The method returns false, so this call is
                    // not tracked; a later call with the same name starts a transaction only if
                    // the registry returns it by then.
                    registry.reportDiscoveredTransaction(btName, null, "POJO", BusinessTransactionType.POJO, TransactionMonitoringService.getComponentID());
                    transactionMonitor.disableDownstreamTransactionDetection();
                }
            }
            else {
                if (debugEnabled) {
                    logger.debug("Naming config incorrect. Not detecting a transaction.", new Throwable());
                }
            }

        }
        // Only the registered-transaction branch returns true.
        return false;
    }

    public String getName() {
        return "com.fenvetra.TurboPOJOIdentifier";
    }

    public String getDescription() {
        return "entry.fast.POJOIdentifier";
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.pojo.TurboPOJOIdentifier";
    }
}
