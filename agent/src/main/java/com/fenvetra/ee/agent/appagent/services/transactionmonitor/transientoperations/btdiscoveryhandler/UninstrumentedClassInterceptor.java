/*
 * Intercepts a targeted method when it returns and builds a field dump of the invoked object, the
 * return value and each argument. It reports the dump to the shared DebugActionReporter under the
 * operation id of the rule that instrumented the method. onMethodEndTracked resolves the
 * UninstrumentedRuleContext through the BCI engine, and handleOperation checks the reporter's
 * limit before doing any capture work. onMethodBeginTracked does nothing, while the should* flags
 * ask the engine to supply parameters and the return value and to call the end hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.PrintObjectUtility;
import com.fenvetra.ee.controller.api.dto.transientoperations.TreeNameValuePair;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;

public class UninstrumentedClassInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * The ordinal of this interceptor's entry in the registry enum, so reordering that enum
     * changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.UninstrumentedClassInterceptor.ordinal();
    private final DebugActionReporter reporter;
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.transientevent.bt.UninstrumentedClassInterceptor");
    private final IBCIEngineService bciEngine;

    @Inject
    public UninstrumentedClassInterceptor(IBCIEngineService bciEngineService, DebugActionReporter reporter) {
        this.bciEngine = bciEngineService;
        this.reporter = reporter;
    }

    private void handleOperation(Object invokedObject, Object[] paramValues,
                                 Object returnValue, UninstrumentedRuleContext ruleContext) {

        // The limit is checked first so that no object graphs are walked once the reporter has
        // stopped accepting events.
        if (reporter.isLimitExceeded()) {
            return;
        }

        TreeNameValuePair[] defaultStack = retrieveStackDetails(invokedObject,
                paramValues, returnValue);

        if (logger.isDebugEnabled()) {
            logger.debug("Reported following stack details: "
                    + StringOperations.objectArrayToString(defaultStack));
        }
        // The event is passed as two values, the operation id followed by the dump array.
        reporter.reportEvent(ruleContext.getOperationId(), defaultStack);
    }

    private TreeNameValuePair[] retrieveStackDetails(Object invokedObject, Object[] paramValues,
                                                     Object returnValue) {
        // Slot 0 holds the invoked object, slot 1 the return value, and slots 2 onward the
        // parameters. For example, three parameters give an array of length 5, and a null
        // parameter array gives length 2.
        int nvpLength = paramValues == null ? 0 : paramValues.length;
        TreeNameValuePair[] objectArray = new TreeNameValuePair[nvpLength + 2];
        objectArray[0] = PrintObjectUtility.convertMapOfMapsToNameValuePair(PrintObjectUtility.getAllFields(invokedObject, 3));
        objectArray[0].setName("Invoked Object");
        objectArray[1] = PrintObjectUtility.convertMapOfMapsToNameValuePair(PrintObjectUtility.getAllFields(returnValue, 3));
        objectArray[1].setName("Return Value");
        // The null check in the loop condition matches the length computation, so a null parameter
        // array leaves only the two fixed slots filled.
        for (int i = 0; paramValues != null && i < paramValues.length; i++) {
            Object paramValue = paramValues[i];
            objectArray[i + 2] = PrintObjectUtility.convertMapOfMapsToNameValuePair(PrintObjectUtility.getAllFields(paramValue, 3));
            // Parameter labels are zero-based: the first argument lands in slot 2 named "Param 0".
            objectArray[i + 2].setName("Param " + i);
        }
        return objectArray;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, 
                            Throwable thrownException, Object returnValue, int ruleContextId) {
        // The rule context is looked up by the id the engine passes in, which ties the captured
        // data to the operation that added this rule.
        UninstrumentedRuleContext ruleContext = 
            CustomActivityUtil.getRuleContext(bciEngine,ruleContextId, UninstrumentedRuleContext.class);
        handleOperation(invokedObject, paramValues, returnValue, ruleContext);
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return "com.fenvetra.UninstrumentedClassInterceptor";
    }

    public String getDescription() {
        return "diag.uninstrumented.";
    }

}
