/*
 * Resolves a transformation ID to information point processing. It looks up the TransformationInfo
 * recorded for that ID, takes its matching transformation rules and, for each rule whose context
 * is an InformationPointRuleContext, forwards the invocation details and timing to
 * POJOInformationPointInterceptor.processFor. Rules with any other context type are only logged at
 * trace level.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

class POJOInformationPointInterceptorHelper {

    static void processFromTransformationId(int transformationId,
                                            Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                            int timeTaken, IRequestDataStore requestDataStore, IADLogger logger) {
        TransformationInfo transformationInfo = POJODataGathererRuleApplier.getTransformationInfo(transformationId);
        TransformationRule transformationRules[] = transformationInfo.getMatchingTransformationRules();
        // A single rule is handled directly and gives the same result as the loop below; with zero
        // rules the loop runs no iterations.
        if (transformationRules.length == 1) {
            processFor(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                    timeTaken, requestDataStore, transformationRules[0], logger);
        }
        else {
            // Iterate over rules
            for (TransformationRule transformationRule : transformationRules) {
                // Each rule is processed on its own, so one method covered by several information
                // points reports to each of them.
                processFor(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                        timeTaken, requestDataStore, transformationRule, logger);
            }
        }

    }

    private static void processFor(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                           Object returnValue, int timeTaken, IRequestDataStore requestDataStore, TransformationRule transformationRule, IADLogger logger) {
        ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
        // Only information point contexts are processed; other rule types sharing the
        // transformation are ignored.
        if (ruleContext instanceof InformationPointRuleContext) {
            InformationPointRuleContext infoPointContext = (InformationPointRuleContext) ruleContext;
            POJOInformationPointInterceptor.processFor(infoPointContext, invokedObject, className,
                    methodName, paramValues, thrownException, returnValue, timeTaken, requestDataStore);
        }
        else {
            if (logger.isTraceEnabled()) {
                logger.trace("ruleContext instanceof " + ruleContext.getClass() + " not an InformationPointRuleContext!");
            }
        }
    }
}
