/*
 * Entry-point interceptor for POJO transactions defined by match rules. For a transformation id it
 * asks the transaction monitor's BCI engine for the TransformationInfo and keeps the contexts of
 * the matching rules that are POJOMatchRuleContext instances. Those contexts decide two flags,
 * service end point and transient BT. Each flag is true only when at least one POJO rule matched
 * and every such rule sets it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJOMatchRuleContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Interceptor for the entry point of the pojo transaction, this is a plain old
 * java object (POJO) which has no existing automatic entry point interceptors,
 * or is generically matched by a user-defined match point
 */
public final class POJOEntryPointInterceptor extends APOJOEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.POJOEntryPointInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.POJOEntryPointInterceptor";
    private static final String DESCRIPTION = "entry.pojo.Identifier";

    public POJOEntryPointInterceptor() {
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isThisInvocationAServiceEndPoint(final int transformationId) {
        // Starts true so the loop computes a logical AND; for example, three matching POJO rules
        // flagged true, true and false give false.
        boolean bAllServiceEndPoint = true;

        List<POJOMatchRuleContext> pojoMatchRuleContextList = getPOJORuleContext(transformationId);

        // Without this check the loop would not run and the method would return true with no POJO
        // rule at all.
        if (pojoMatchRuleContextList.isEmpty()) {
            return false;
        }

        for (POJOMatchRuleContext pojoMatchRuleContext : pojoMatchRuleContextList) {
            bAllServiceEndPoint &= (pojoMatchRuleContext.isServiceEndPoint());
        }

        return bAllServiceEndPoint;
    }

    @Override
    protected boolean isThisInvocationATransientBT(final int transformationID) {
        // Same rule as the end point check: a single matching rule that is not transient makes the
        // invocation non-transient, and no POJO rule gives false.
        boolean bAllTransientBT = true;

        List<POJOMatchRuleContext> pojoMatchRuleContextList = getPOJORuleContext(transformationID);

        if (pojoMatchRuleContextList.isEmpty()) {
            return false;
        }

        for (POJOMatchRuleContext pojoMatchRuleContext : pojoMatchRuleContextList) {
            bAllTransientBT &= (pojoMatchRuleContext.isTransientBT());
        }

        return bAllTransientBT;
    }

    /**
     * Builds a new list on each call, in the order the matching rules are returned; rules whose
     * context is another type or null fail the instanceof test and are skipped.
     */
    protected List<POJOMatchRuleContext> getPOJORuleContext(final int transformationID) {
        List<POJOMatchRuleContext> pojoRuleContextList = new ArrayList<>();
        // Precondition: the rule engine must hold a TransformationInfo for this id, since the
        // result and its rule array are used without a null check.
        TransformationInfo transformationInfo = (TransactionMonitoringService
                .getTransactionMonitor())
                .getBciEngine().geTransformationRuleEngine()
                .getTransformationInfo(transformationID);
        TransformationRule[] transformationRules = transformationInfo
                .getMatchingTransformationRules();

        for (TransformationRule transformationRule : transformationRules) {
            ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
            if (ruleContext instanceof POJOMatchRuleContext) {
                pojoRuleContextList.add((POJOMatchRuleContext) ruleContext);
            }
        }
        return pojoRuleContextList;
    }

    public String getLoggerName() {
        return "com.fenvetra.tm.pojo.POJOEntryPointInterceptor";
    }

}
