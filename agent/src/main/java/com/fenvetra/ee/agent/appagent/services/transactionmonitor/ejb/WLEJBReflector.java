/*
 * Recovers the bean class and the invoked method name when a WebLogic call is intercepted on a
 * BasicServerRef rather than on the bean. Each public getter first tries a reflective strategy
 * that digs into the server reference. It falls back to the intercepted object's class or to the
 * environment's method name. A non-cached ReflectionException switches the reflective strategy off
 * through a static flag, separately for class and method-name lookups.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.logging.ILogger;

public class WLEJBReflector
{
    /**
     * Hash of the BasicServerRef class name, computed once. It is compared with the hash of each
     * invoked object's class name to recognise that container class.
     */
    private static int BASICSERVER_REF_HASHCODE = EJBRules.WLS_EJB_SERVER_REF.hashCode();
    /**
     * Static switches shared by all callers. Each starts true, and nothing in this class sets it
     * back to true once it is cleared.
     */
    private static boolean useNewStrategyForEjbBeanClass = true;
    private static boolean useNewStrategyForEjbBeanMethodClass = true;
	
	public static Class getEjbBeanClass(MethodExecutionEnvironment methodEnv, ILogger logger) {

        try {
            // A null from the new strategy means the invoked object is not a BasicServerRef, so
            // the invoked object's own class is used.
            if (useNewStrategyForEjbBeanClass) {
                Class beanClass = getEjbBeanClassUsingNewStrategy(methodEnv);
                return beanClass != null ? beanClass : getEjbBeanClassUsingOldStrategy(methodEnv);
            } else {
                return getEjbBeanClassUsingOldStrategy(methodEnv);
            }
        } catch (ReflectionException e) {
            // Only a non-cached error is logged and disables the new strategy. A cached error just
            // falls back for this call.
            if (!e.isCached()) {
                logger.error("Error trying to get Ejb Bean Class - ", e);
                // Just give up on the new strategy.
                useNewStrategyForEjbBeanClass = false;
            }

            return getEjbBeanClassUsingOldStrategy(methodEnv);
        }
    }

    private static Class getEjbBeanClassUsingOldStrategy(MethodExecutionEnvironment methodEnv) {

        return methodEnv.getInvokedObject().getClass();
    }

    private static Class getEjbBeanClassUsingNewStrategy(MethodExecutionEnvironment methodEnv)
    		throws ReflectionException {

        Object invokedObj = methodEnv.getInvokedObject();
        int hashCode = invokedObj.getClass().getName().hashCode();
        // Example: an invoked object of class weblogic.rmi.internal.BasicServerRef passes this
        // test. Any other class name whose hash differs returns null.
        if (hashCode == BASICSERVER_REF_HASHCODE) {
            // class checked, lets make sure and get the beanInfo object
            Object implementation = ReflectionUtility.invokeMethod(invokedObj, "getImplementation");

            Object beanInfo = ReflectionUtility.getField(implementation, "beanInfo", true);

            Class beanClass = (Class) ReflectionUtility.getField(beanInfo, "beanClass", true);
            return beanClass;

        } else {
            // not a WebLogic BasicServerRef
            return null;
        }

    }

    /**
     * Same fallback and disable rules as getEjbBeanClass, but with its own switch, so a failure
     * here leaves the bean-class lookup unaffected.
     */
    public static String getEjbBeanInvokedMethodName(MethodExecutionEnvironment methodEnv, ILogger logger){
        try {
            if (useNewStrategyForEjbBeanMethodClass) {
                String methodName = getEjbBeanInvokedMethodNameUsingNewStrategy(methodEnv, logger);
                return methodName != null ? methodName : getEjbBeanInvokedMethodNameUsingOldStrategy(methodEnv, logger);
            } else {
                return getEjbBeanInvokedMethodNameUsingOldStrategy(methodEnv, logger);
            }
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred while trying to get ejb bean invoked method name - ", e);
                // Just give up on the new strategy.
                useNewStrategyForEjbBeanMethodClass = false;
            }

            return getEjbBeanInvokedMethodNameUsingOldStrategy(methodEnv, logger);
        }
    }

    private static String getEjbBeanInvokedMethodNameUsingNewStrategy(MethodExecutionEnvironment methodEnv, ILogger logger)
            throws ReflectionException {

        Object invokedObj = methodEnv.getInvokedObject();
        int hashCode = invokedObj.getClass().getName().hashCode();

        if (hashCode == BASICSERVER_REF_HASHCODE) {
            Object methodDescriptor = methodEnv.getParamValues()[0];

            // retrieve the method name from the method descriptor:
            // .getMethod().getName()
            String methodName = (String) ReflectionUtility.invokeSimpleGetterRecursive(methodDescriptor, new String[] {
                    "getMethod", "getName" });
            return methodName;
        } else {
            // not a WebLogic BasicServerRef
            return null;
        }

    }

    /**
     * Fallback: the method name recorded in the execution environment.
     */
    private static String getEjbBeanInvokedMethodNameUsingOldStrategy(MethodExecutionEnvironment methodEnv, ILogger logger) {
        return methodEnv.getMethodName();
    }
}
