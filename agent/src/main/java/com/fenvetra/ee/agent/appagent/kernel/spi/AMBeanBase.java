/*
 * Base for agent MBeans that builds each JMX ObjectName from the fixed domain plus a single "type"
 * key whose value the subclass supplies. A type name of "Foo" yields "AppDynamics:type=Foo".
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public abstract class AMBeanBase {

    private static final String MBEAN_TYPE_KEY = "type";

    public final static String DOMAIN_NAME = "AppDynamics";

    protected final IADLogger logger;

    protected AMBeanBase(IADLogger logger) {
        this.logger = logger;
    }

    protected abstract String getMBeanTypeName();

    public ObjectName getObjectName() throws MalformedObjectNameException {
        Hashtable<String, String> onProps = new Hashtable<String, String>();
        onProps.put(MBEAN_TYPE_KEY, getMBeanTypeName());
        // ObjectName rejects an unquoted value containing characters such as a comma or an equals
        // sign, so such a type name surfaces here as MalformedObjectNameException.
        return new ObjectName(DOMAIN_NAME, onProps);
    }
}
