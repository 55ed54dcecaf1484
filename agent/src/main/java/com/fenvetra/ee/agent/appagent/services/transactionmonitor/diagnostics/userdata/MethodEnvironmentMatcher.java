/*
 * Decides whether one intercepted method call satisfies a BCI match rule. A call with an invoked
 * object is matched through that object's runtime class, according to the rule's match class type.
 * A call without one is treated as static and matched on the exact class name. Either path then
 * requires the same method name, and parameter values equal position by position to the rule's
 * parameter list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class MethodEnvironmentMatcher
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MethodEnvironmentMatcher");

    /**
     * Picks the path by whether an invoked object is present. With a null invoked object the
     * rule's match class type is ignored, and only an exact class name match counts.
     */
    public static boolean matchMethodEnvironment(MethodExecutionEnvironment methodEnv, BCIMatchRule matchRule)
    {
        if (methodEnv.getInvokedObject() != null)
        {
            return matchMethod(methodEnv.getInvokedObject().getClass(), methodEnv.getMethodName(),
                    methodEnv.getParamValues(), matchRule);
        } else
        {
            logger.debug("matching static method for class name [" + methodEnv.getClassName() + "] method name ["
                    + methodEnv.getMethodName() + "]");
            return matchStaticMethod(methodEnv.getClassName(), methodEnv.getMethodName(), methodEnv.getParamValues(),
                    matchRule);
        }
    }

    public static boolean matchMethod(Class cls, String methodName, Object[] params, BCIMatchRule matchRule)
    {
        // The class test runs first and short-circuits, so a rule for another class never reaches
        // the method name or parameter comparison. Method names are compared exactly, so the
        // comparison is case-sensitive.
        if (matchesClass(cls, matchRule) && matchRule.getMethodName().equals(methodName))
        {
            return matchMethodParams(params, matchRule);
        } else
        {
            return false;
        }

    }

    private static boolean matchMethodParams(Object[] params, BCIMatchRule matchRule)
    {
        // Walks the runtime parameters. Each rule parameter must equal the runtime value, and the
        // rule must list exactly params.length entries; a rule without a parameter list lists none.
        int ruleParamCount = matchRule.getMethodParams() == null ? 0 : matchRule.getMethodParams().size();
        if (ruleParamCount != params.length)
        {
            return false;
        }
        for (int i = 0; i < params.length; i++)
        {
            // The rule entry is a String compared with equals, so only String arguments
            // can match.
            if (!matchRule.getMethodParams().get(i).equals(params[i]))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesClass(Class cls, BCIMatchRule matchRule)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("matching class [" + cls.getName() + "] match class type ["
                    + matchRule.getMatchClassType() + "]");
        }

        // The runtime class is tested here. Under MATCHES_CLASS, an instance of a subclass carries
        // the subclass name and fails an exact match on its parent's name.
        switch (matchRule.getMatchClassType())
        {
            case MATCHES_CLASS:
                return matchRule.getClassName().equals(cls.getName());

            case IMPLEMENTS_INTERFACE:
                return ReflectionUtility.declaresInterface(cls, matchRule.getClassName());

            case INHERITS_FROM_CLASS:
                return ReflectionUtility.declaresSuperClass(cls, matchRule.getClassName());

            case HAS_CLASS_ANNOTATION:
                return ReflectionUtility.hasDirectAnnotation(cls, matchRule.getClassName());

        }
        // Any match class type without a case here matches nothing.
        return false;
    }

    private static boolean matchStaticMethod(String className, String methodName, Object[] params,
                                             BCIMatchRule matchRule)
    {
        if (matchRule.getClassName().equals(className) && matchRule.getMethodName().equals(methodName))
        {
            return matchMethodParams(params, matchRule);
        } else
        {
            return false;
        }

    }
}
