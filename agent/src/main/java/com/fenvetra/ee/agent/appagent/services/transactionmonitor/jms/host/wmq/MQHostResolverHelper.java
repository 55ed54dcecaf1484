/*
 * Gives the class loader that defined a destination object's class, for reflective MQ lookups.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq;

class MQHostResolverHelper
{
    static ClassLoader getClassLoader(Object messageDestinationObj)
    {
        return messageDestinationObj.getClass().getClassLoader();
    }
}
