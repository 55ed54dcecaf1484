/*
 * Names a transaction from the return value of an intercepted method, so the name is computed only
 * when the method ends and needs the call's parameters. For a servlet entry point whose match rule
 * has a method split config, the first parameter is compared with the config's method name. On a
 * match the return value is appended to the initial name. Every other case, including any
 * exception while checking, yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.json;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodTransactionSplitConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class JSONBindingInterceptor extends ATransactionIdentificationInterceptor {

    /**
     * Ordinal of this interceptor's constant in the fast interceptor registry; getInterceptorId
     * returns it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JSONBindingInterceptor.ordinal();
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.JSONBindingInterceptor");
    private static final String NAME = "com.fenvetra.JSONBindingInterceptor";
    private static final String DESCRIPTION = "entry.json.Binding";

    public int getInterceptorId() {
        return ID;
    }

    /**
     * Naming is not attempted at method begin because the return value it depends on does not
     * exist yet.
     */
    @Override
    protected boolean identifyOnMethodBegin() {
        return false;
    }

    @Override
    protected boolean identifyOnMethodEnd() {
        return true;
    }

    /**
     * The parameters are needed because paramValues[0] is compared with the split config's method
     * name.
     */
    @Override
    protected boolean needsMethodParams() {
        return true;
    }

    @Override
    protected String getNameForIdentifiedTransaction(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId, String entryPointType, IMatchPointRule matchPointRule, String initialName, boolean onBegin, IMatchPointPayload matchPointPayload) {
        // Example: initialName "Checkout", first parameter equal to the config's method name, and
        // return value "submit" give "Checkout.submit".
        if (entryPointType.equals("SERVLET") && returnValue != null) {
           try {
               // A rule that is not a ServletMatchRule throws ClassCastException here, which the
               // catch below logs before the method returns null.
               ServletMatchRule servletRule = (ServletMatchRule) matchPointRule;
               MethodTransactionSplitConfig splitConfig = servletRule.getMethodSplitConfig();
               if (splitConfig == null) return null;
               // A non-String first parameter or an empty array throws, and so does a null
               // parameter on the equals below; each is caught and logged.
               String methodParam = (String) paramValues[0];
               String splitConfigParam = splitConfig.getMethodName();
               // Only a call whose first parameter equals the configured method name is split;
               // other calls return null.
               if (!methodParam.equals(splitConfigParam)) return null;
               return initialName + "." + returnValue.toString();
           }
           catch (Exception e) {
               logger.error("Error in evaluating JSON Split Config", e);
           }
        }
        return null;
    }

    @Override
    public String getName() {
        return  NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
