/*
 * Holds web-service invocation details for Glue services; because the constructor assigns no
 * fields, every getter returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;

public class GlueServiceInvokeInfo implements IWebServiceInvokeInfo
{
    private String webServiceName;
    private String serviceURL;
    private String operationName;

    public GlueServiceInvokeInfo(MethodExecutionEnvironment eeEnv)
    {
        // fields are not populated from eeEnv
    }


    public String getWebServiceName()
    {
        return webServiceName;
    }

    public String getServiceURL()
    {
        return serviceURL;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public String getActionName()
    {
        return null;
    }

}
