/*
 * Holds a fixed list of eight ServiceEndpointType names, leaving out ASYNC, CUSTOM_CORRELATION and
 * the .NET types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.List;

public class ServiceEndpointTypeHelper {

    private static List<String> supportedServiceEndpointTransactionEntryPointTypes = CollectionHelper.asList(
            "SERVLET", "STRUTS_ACTION", "SPRING_BEAN",
            "EJB", "POJO", "JMS", "WEB_SERVICE",
            "NODEJS_WEB");

    private ServiceEndpointTypeHelper(){};


    /**
     * Returns the shared static list itself, so every caller sees the same instance.
     */
    public static List<String> getSupportedServiceEndpointTransactionEntryPointTypes(){
        return supportedServiceEndpointTransactionEntryPointTypes;
    }

}
