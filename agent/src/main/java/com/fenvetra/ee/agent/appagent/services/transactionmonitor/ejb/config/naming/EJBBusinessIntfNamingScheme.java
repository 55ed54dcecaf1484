/*
 * Names an EJB after the first interface declared directly on the invoked object's class that is
 * not a javax.ejb or javax.jms type and is neither Serializable nor Externalizable. It returns
 * null when there is no invoked object or no interface qualifies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.Map;

/**
 * A naming scheme that is dependent on the business interface for the ejb
 */
public class EJBBusinessIntfNamingScheme extends AEJBNamingScheme {


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBBusinessIntfNamingScheme");
    private static final String JAVAX_EJB_PREFIX = "javax.ejb";
    private static final String JAVAX_JMS_PREFIX = "javax.jms";



    /**
     * A null invoked object yields null, not an exception.
     */
    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
       MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload)matchPointPayload).getMethodEnv();
       if(methodEnv.getInvokedObject() != null) return getBusinessInterfaceName(methodEnv.getInvokedObject().getClass());
       return null;  
    }

    /**
     * determine the business interface based on the ejb class , exclude javax.ejb and javax.jms interfaces
     * as well as Serializable and Externalizable
     */
    private String getBusinessInterfaceName(Class ejbClass)
    {
        // getInterfaces returns only the interfaces the class itself declares, in declaration
        // order. Interfaces reached through its superclasses are not examined.
        Class[] intfs = ejbClass.getInterfaces();

        for(Class intf : intfs)
        {
            String intfName = intf.getName();
            // Example: for a class declaring Serializable, javax.ejb.SessionBean and
            // pkg.OrderService, the first two are skipped and "pkg.OrderService" is returned.
            if(!(intfName.startsWith(JAVAX_EJB_PREFIX) || intfName.equals(Serializable.class.getName())||intfName.equals(Externalizable.class.getName())
            )&&!intfName.startsWith(JAVAX_JMS_PREFIX))
            {
                if(logger.isDebugEnabled()) logger.debug("EJB Business Intf Naming Scheme generated [" + intfName +"]");
                return intfName;
            }
        }
        // Null is returned when every declared interface was excluded, or when there are none.
        return null;
    }


}
