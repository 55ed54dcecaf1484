/*
 * Names an EJB through EJBNameResolver's instance-based rule. That rule prefers the name element
 * of an EJB annotation and otherwise uses the simple class name. The scheme returns null when the
 * payload has no invoked object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

/**
 * An implementation of the naming scheme for EJB that is dependent on the name of the ejb
 */
public class EJBNameNamingScheme extends AEJBNamingScheme {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBNameNamingScheme");

    @Override
    public String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties) {
       MethodExecutionEnvironment methodEnv = ((BasicMatchPointPayload)matchPointPayload).getMethodEnv();
       // The null check guards the resolver, which calls getClass on the object it is given.
       if(methodEnv.getInvokedObject() != null) return getEJB30Name(methodEnv.getInvokedObject());
       return null;
    }

    /**
     * for EJB 3.0
     */
    private String getEJB30Name(Object ejb) {

      // The resolver's Object overload reads annotations by reflection, unlike its bytecode
      // overload.
      return EJBNameResolver.getEJB30Name(ejb);

    }

}
