/*
 * Adds and withdraws bytecode interception rules on request from transient operations, so that
 * chosen methods have their arguments and results captured. startSession creates the
 * BCIRuleApplier that every later call depends on. executeOperation then edits the current rule
 * set according to each "add", "remove" or "exit" entry and reapplies it. endSession starts and
 * finishes a new set without adding any rules, then discards the applier. Calls must therefore
 * follow that order: executeOperation or endSession made before startSession, or after endSession,
 * dereferences a null applier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.InstrumentationOperation;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class receives inputs from the transient operation and changes the
 * instrumentation to log the calling parameters, which are then reported
 */
@Singleton
public class UninstrumentedCodeDetector {

    private IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.transientevent.bt.UninstrumentedCodeDetector");

    private BCIRuleApplier ruleApplier;

    private AtomicReference<ITransientOperationInfo> interceptorTask = new AtomicReference<ITransientOperationInfo>(
            null);

    public static final String UNINSTRUMENTED_DISCOVER_PREFIX = "UNINSTRUMENTED_";

    private DebugActionReporter debugActionReporter;

    /**
     * Captured once in startSession, so a log-level change takes effect only from the next
     * session.
     */
    private boolean isDebugEnabled;

    @Inject
    public UninstrumentedCodeDetector(DebugActionReporter debugActionReporter) {
        this.debugActionReporter = debugActionReporter;
    }

    public void startSession(String sessionID, IBCIEngineService bciEngine) {
        isDebugEnabled = logger.isDebugEnabled();
        if (isDebugEnabled) {
            logger.debug("Starting Uninstrumented Code Detection session");
        }
        ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    @SuppressWarnings("unchecked")
    public void endSession() {
        if (isDebugEnabled) {
            logger.debug("Ending Uninstrumented Code Detection session");
        }
        // Nothing is added between start and finish, so the applier is asked to apply a set
        // containing no rules.
        ruleApplier.startApplyingNewSet();
        try {
            ruleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            logger.info("Could not transform", e);
        }
        // Clearing the applier means another startSession is required before any further
        // operation.
        ruleApplier = null;
    }

    /**
     * Operations with any other name are ignored without logging.
     */
    public void executeOperation(ITransientOperationInfo operationInfo) {
        if (operationInfo
                .getOperation()
                .equals(TransientOperationConstants.OPERATIONS.UNINSTRUMENTED_INTERCEPTOR_OPERATION
                        .name())) {
            ITransientOperationParameters nvpList[] = operationInfo.getNvpList();
            try {
                // Every entry edits the current set, and the retransformation happens once, after
                // the loop.
                ruleApplier.startModifyingCurrentSet();
                for (ITransientOperationParameters genericParam : nvpList) {
                    // Each entry is cast to InstrumentationOperation, so any other parameter type
                    // throws ClassCastException.
                    InstrumentationOperation param = (InstrumentationOperation) genericParam;
                    // Operation types are compared case-sensitively; any unrecognised type is
                    // skipped. Both "add" and "exit" go through applyInterceptor, differing only
                    // in the interceptor class used.
                    if (param.getOperationType().equals("add")) {
                        applyInterceptor(param, UninstrumentedClassInterceptor.class, operationInfo);
                    } else if (param.getOperationType().equals("remove")) {
                        removeInterceptor(param);
                    } else if (param.getOperationType().equals("exit")) {
                        applyInterceptor(param, ExitMarkerInterceptor.class, operationInfo);
                    }

                }
                ruleApplier.finishApplyingNewSet();
            } catch (UnableToRetransformException e) {
                // A retransformation failure is logged at info level and not thrown to the caller.
                logger.info("Could not transform", e);
            }
        }
    }

    private void removeInterceptor(InstrumentationOperation param) {
        if (isDebugEnabled) {
            String logMsg = "Removing InstrumentationOperation on class: [%s] method: [%s]";
            logger.debug(String.format(logMsg, param.getClassName(),
                    param.getMethodName()));
        }
        // Only the first rule whose class and method names match is removed. The match ignores the
        // pause flag and the operation id.
        for (AClassTransformationRule rule: ruleApplier.getCurrentTransformationRules()) {
            // The cast assumes every current rule carries an UninstrumentedRuleContext.
            UninstrumentedRuleContext context = (UninstrumentedRuleContext) rule.getTransformationRuleContext();
            if (context.getClassName().equals(param.getClassName())
                    && context.getMethodName().equals(param.getMethodName())) {
                ruleApplier.removeTransformationRule(rule);
                break;
            }
        }
    }

    private void applyInterceptor(InstrumentationOperation param,
                                  Class<? extends AMethodInterceptor> interceptor, ITransientOperationInfo operationInfo) {
        if (isDebugEnabled) {
            String logMsg = "Received InstrumentationOperation on class: [%s] method: [%s]";
            logger.debug(String.format(logMsg, param.getClassName(),
                    param.getMethodName()));
        }
        // The class is matched by name, and the method name must be exactly equal to the requested
        // one.
        MatchClassNameFilter filter = new MatchClassNameFilter(
                param.getClassName(), new StringMatchBoot(
                StringMatchBootType.EQUALS, param
                .getMethodName()));
        TransformationRule rule = new TransformationRule((ClassMethodFilter) filter, interceptor);
        // The context records the operation id, which the interceptor later reports together with
        // the captured data.
        rule.setTransformationRuleContext(new UninstrumentedRuleContext(param
                .getClassName(), param.getMethodName(), param.isShouldPause(), operationInfo.getOpId()));
        ruleApplier.applyInterceptor(rule);
    }

    public boolean shouldExecuteOperation(String operationName) {
        return operationName != null
                && operationName.startsWith(UNINSTRUMENTED_DISCOVER_PREFIX);
    }

    public DebugActionReporter getDebugActionReporter() {
        return debugActionReporter;
    }

}
