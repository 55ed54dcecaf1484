/*
 * Names a Spring bean call after the first interface, declared directly by the invoked object's
 * runtime class, whose name does not start with "java". Interfaces of superclasses are not
 * considered. It returns null when there is no invoked object or no interface qualifies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class BeanBusinessIntfNamingScheme extends ASpringBeanNamingScheme{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BeanBusinessIntfNamingScheme");
    private static final String  JAVA_PREFIX = "java";
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload)matchPointPayload;
        MethodExecutionEnvironment methodEnv = payload.getMethodEnv();

        if (methodEnv.getInvokedObject() != null){
         return getBusinessInterfaceName(methodEnv.getInvokedObject().getClass());
        }

        return null;
    }

    private String getBusinessInterfaceName(Class beanClass){

        // Interfaces come back in declaration order. For a class implementing java.io.Serializable
        // and com.shop.OrderService, the first is skipped and "com.shop.OrderService" is returned.
        Class [] intfs = beanClass.getInterfaces ();
        for (Class intf: intfs){
            String intfName = intf.getName();
            // The prefix test also skips javax names and any other name starting with those four
            // letters.
            if (!intfName.startsWith (JAVA_PREFIX)){
                if (logger.isDebugEnabled ()){
                    logger.debug("returning business interface name from bean intf scheme [" +intfName+ "]");
                }
                return intfName;
            }else{
                if (logger.isDebugEnabled ()){
                    logger.debug("could not find business interface for class ["+intfName+"]");
                }
            }

        }
        return null;
    }
}
