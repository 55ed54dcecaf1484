package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A naming scheme implementation for EJBs and method being invoked
 */
public class EJBAndMethodNameNamingScheme extends EJBNameNamingScheme {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBAndMethodNameNamingScheme");
    private static final String DEFAULT_WEBLOGIC_EJB = "EJB Business Component";  //a default string used to name the component for WebLogic EJBs

    //Hashcodes of RMI End point classes in WebLogic.
    private static int WLS_HASHCODE1 = "weblogic.rmi.internal.BasicServerRef".hashCode();
    private static int WLS_HASHCODE2 = "weblogic.jndi.internal.AdminRoleBasedDispatchServerRef".hashCode();

    //Map of Full Class Name to Simple Class Name to optimize the Reflection call during RMI Naming.
    private static Map<String, String> fullToSimpleName = new ConcurrentHashMap<String, String>(128);

    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload) matchPointPayload).getMethodEnv();

       /*Look for RMI Class Name if this is a delegation call from the Stub in WebLogic */
        int hc = methodEnv.getInvokedObject().getClass().getName().hashCode();
        // This branch applies only to the WebLogic dispatch classes. All other invoked objects
        // fall through to the EJB name plus the method name.
        if (hc == WLS_HASHCODE1 || hc == WLS_HASHCODE2) {
            Object runtimeDescriptor = methodEnv.getParamValues()[0]; //The bean info would be 1st parameter at index 0 in the method signature for both BasicServerRef and AdminRoleBasedDispatchServerRef
            try {
                // Gives the Bean simple name and method, for example "OrderBean.place". On a
                // reflection failure it returns the fixed default name rather than null.
                String className = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, new String[]{"getDeclaringClass", "getName"});
                String simpleName = fullToSimpleName.get(className);
                if (simpleName == null) {
                    simpleName = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, new String[]{"getDeclaringClass", "getSimpleName"});
                    //Save it for later look ups
                    fullToSimpleName.put(className, simpleName);
                }
                String methodName = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, new String[]{"getMethod", "getName"});
                StringBuilder sb = new StringBuilder(simpleName).append(".").append(methodName);
                if (logger.isDebugEnabled())
                    logger.debug("Weblogic EJB Name and Method Name Scheme generated [" + sb + "]");
                return sb.toString();
            } catch (ReflectionException e) {
                //reflection failed, fall back to the default name.
                if (!e.isCached())
                    logger.warn("Failed to identify name for " + methodEnv + " runtime desc : " + runtimeDescriptor, e);
                return DEFAULT_WEBLOGIC_EJB;
            }
        }

        // The name is built as the EJB name, a dot, and the method name. When the superclass
        // returns null, this gives "null.method".
        StringBuffer sb = new StringBuffer();
        sb.append(super.getName(matchPointPayload, properties));
        sb.append(".");
        sb.append(methodEnv.getMethodName());
        String discoveredName = sb.toString();
        if (logger.isDebugEnabled()) logger.debug("EJB Name and Method Name Scheme generated [" + discoveredName);

        return discoveredName;
    }
}
