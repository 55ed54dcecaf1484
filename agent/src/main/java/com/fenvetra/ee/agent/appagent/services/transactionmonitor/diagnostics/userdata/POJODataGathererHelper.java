/*
 * Routes an instrumented call to the gatherer rules attached to its transformation id. A rule is
 * used only when its context is a MethodEnvironmentTransformationContext, a current transaction
 * exists, that transaction's data gatherer set contains the context id, and the gatherer's
 * shouldProcess agrees. The gatherer's own processFor then does the extraction. The async methods
 * are fixed answers that make every value synchronous.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.MethodEnvironmentTransformationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class POJODataGathererHelper {

    /**
     * Looks the interceptor up in the boot registry by its registered id. A missing or differently
     * typed interceptor gives null.
     */
    public static POJODataGathererInterceptor getPojoDgInterceptorInstance() {
        IFastMethodInterceptor interceptor = FastInterceptorClassRegistryBoot.getFastInterceptorInstance
                (FastInterceptorClassRegistry.getPojoDgInterceptorId());
        return interceptor instanceof POJODataGathererInterceptor ? (POJODataGathererInterceptor) interceptor : null;
    }

    //Called from POJODataGatherer
    public static void processFromTransformationId(POJODataGatherer pojoDataGatherer, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationID) {
        // Rules are processed in array order against the same gatherer, so they share its limits
        // and earlier rules can use up capacity before later ones.
        TransformationRule[] tranformationRules = POJODataGathererRuleApplier.getTransformationInfo(transformationID).getMatchingTransformationRules();
        if (tranformationRules.length == 1) {
            processFor(pojoDataGatherer, invokedObject, className, methodName, paramValues, thrownException, returnValue, tranformationRules[0]);
            return;
        }

        for (TransformationRule tranformationRule : tranformationRules) {
            processFor(pojoDataGatherer, invokedObject, className, methodName, paramValues, thrownException, returnValue, tranformationRule);
        }
    }

    private static void processFor(POJODataGatherer pojoDataGatherer, Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
            TransformationRule transformationRule) {
    	
        ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
        // Rules with any other context type are skipped without logging.
        if (ruleContext instanceof MethodEnvironmentTransformationContext) {
        	MethodEnvironmentTransformationContext transformationContext =
                    (MethodEnvironmentTransformationContext) ruleContext;
        	
        	ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        	// The null check on ctc must come first. shouldProcess is evaluated last, so its trace
        	// output appears only for gatherers this transaction has enabled.
        	if (ctc != null && ctc.getTransaction().getDataGathererSet() != null 
        			&& ctc.getTransaction().getDataGathererSet().contains(transformationContext.getId()) 
        			&& pojoDataGatherer.shouldProcess(transformationContext)) {
        		pojoDataGatherer.processFor(transformationContext, invokedObject, className, methodName,
        				paramValues, thrownException, returnValue);
            	
			}	
		}
    }

    //async handling stubs: data is never treated as asynchronous here
    public static Boolean isAsync(Object data) {
        return false;
    }

    /**
     * Returns true, so a value flagged async would be read at once. With isAsync returning false,
     * this branch is not reached.
     */
    public static Boolean isAsyncCompleted(Object data) {
        return true;
    }

    /**
     * Would replace the data with null if ever called.
     */
    public static Object getAsyncResult(Object data) {
        return null;
    }

    public static void addPendingTaskObjects(Object data, MethodInvocationDataGathererConfig invocationTransformerConfig, POJODataGatherer pojoDataGathererObj) {
        //no-op
    }
}
