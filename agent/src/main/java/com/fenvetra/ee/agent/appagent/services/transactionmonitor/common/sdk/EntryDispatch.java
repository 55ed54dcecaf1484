/*
 * Turns methods chosen by SDK entry rules into business transaction entry points. On method begin
 * it finds the AEntry for the transformation, optionally asks it to read a correlation header from
 * the call, and sets up correlation with the transaction monitor. It then defers to the parent
 * POJO entry interceptor and merges in whether correlation was owned. The acceptor supplied
 * through getTransactionAcceptor names the transaction by asking the same AEntry. A per-thread
 * SDKUserContext is passed to both the unmarshal and the naming calls and is cleared at method
 * end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.appdynamics.instrumentation.sdk.template.AEntry;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntryDispatch extends APOJOEntryPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.instrumentation.sdk.EntryDispatch");
    private static final int ID = FastInterceptorClassRegistry.Id.EntryDispatch.ordinal();
    private static final String NAME = "EntryDispatch";
    private static final String DESC = "instrumentation.sdk.Entry";

    private final ITransactionAcceptor txAcceptor;
    /**
     * Created lazily on the first naming call, marked local to the agent, and then reused for
     * every resolved transaction.
     */
    private CustomMatchPointDefinition definition;

    private final TransactionMonitor transactionMonitor;
    private final ITransformationRuleEngine transformationRuleEngine;

    /**
     * The same per-thread context object reaches both unmarshalTransactionContext and
     * getBusinessTransactionName, so anything one stores during a call is visible to the other.
     */
    private final ThreadLocal<SDKUserContext> sdkContextThreadLocal = new ThreadLocal<SDKUserContext>() {
        @Override
        protected SDKUserContext initialValue() {
            return new SDKUserContext();
        }
    };

    @Inject
    public EntryDispatch(TransactionMonitoringService tms, IBCIEngineService bciEngine) {
        // The monitor is fetched once here and shared with the acceptor built on the next lines.
        this.transactionMonitor = tms.getTransactionMonitorInstance();
        this.transformationRuleEngine = bciEngine.geTransformationRuleEngine();
        txAcceptor = new SDKEntryAcceptor(transactionMonitor);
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

    /**
     * Only the first matching rule is consulted: with rules [other kind, SDK rule] the result is
     * null, as it is for a null or empty array.
     */
    public AEntry getEntryByTransformationId(int transformationId) {
        TransformationInfo transInfo = transformationRuleEngine.getTransformationInfo(transformationId);
        TransformationRule[] rules = transInfo.getMatchingTransformationRules();

        if (rules != null && rules.length > 0 && rules[0] instanceof SDKTransformationRule) {
            SDKTransformationRule sdkRule = (SDKTransformationRule)rules[0];
            return (AEntry)sdkRule.getRuleAppliable();
        }

        return null;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        AEntry entry = getEntryByTransformationId(transformationId);
        if (entry == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Entry object not found in map for transformation id: " + transformationId);
            }
            return null;
        }

        String correlationHeader = null;
        // Correlation is read only when the entry enables it both overall and for method begin.
        if (entry.isCorrelationEnabled() && entry.isCorrelationEnabledForOnMethodBegin()) {
            try {
                correlationHeader = entry.unmarshalTransactionContext(invokedObject, className, methodName, paramValues, sdkContextThreadLocal.get());
            } catch (Exception e) {
                logger.warn("Hit exception in sdk entry unmarshal code", e);
            }
        }

        // True only when setUpCorrelation reports it; InterceptorStateUtils merges it with the
        // parent's begin state.
        boolean ownsCrc = false;
        if (correlationHeader != null) {
            ownsCrc = transactionMonitor.setUpCorrelation(correlationHeader);
        }

        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // The parent's end handling runs first, and clearing afterwards leaves an empty context
        // for the next invocation on this thread.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        sdkContextThreadLocal.get().clear();
    }

    /**
     * This inner class is non-static, so it uses the outer instance's rule lookup, thread-local
     * context and shared definition field.
     */
    private final class SDKEntryAcceptor extends POJOTransactionAcceptor {
        public SDKEntryAcceptor(ITransactionMonitor monitor) {
            super(monitor);
        }

        @Override
        protected ResolvedTransaction identifyBusinessTransaction(IMatchPointPayload matchPointPayload, int transformationId, ITransactionMonitor txMonitor, IConfigHolder entryPointDelegate) {

            AEntry entry = getEntryByTransformationId(transformationId);
            // The cast assumes the parent passes a BasicMatchPointPayload; any other payload type
            // throws ClassCastException here.
            BasicMatchPointPayload payload = (BasicMatchPointPayload) matchPointPayload;
            MethodExecutionEnvironment env = payload.getMethodEnv();

            String btName = null;
            try {
                if (entry != null) {
                    btName = entry.getBusinessTransactionName(env.getInvokedObject(), env.getClassName(), env.getMethodName(), env.getParamValues(), sdkContextThreadLocal.get());
                }
            } catch (ReflectorException e) {
                EntryDispatch.logger.warn("Hit exception in sdk entry bt naming code", e);
            }

            // A name such as "checkout" yields the single matching name {"checkout"}; a null name,
            // from a missing entry or a failed call, yields an empty set.
            ResolvedTransaction resolvedTransaction = new ResolvedTransaction(AgentCollectionHelper.emptySet());
            resolvedTransaction.setMatchingNames(btName != null ? Collections.singleton(btName) : AgentCollectionHelper.<String>emptySet());
            resolvedTransaction.setMatchedCustomMatchPointDefinition(getEntryPointDefinition());
            return resolvedTransaction;
        }


        private CustomMatchPointDefinition getEntryPointDefinition() {

            if (definition == null) {
                definition = new CustomMatchPointDefinition();
                definition.setLocalToAgent();
            }
            return definition;
        }
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }
}
