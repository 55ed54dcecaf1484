/*
 * Read-only description of an outgoing web service call: its name, URL, operation and action.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

public interface IWebServiceInvokeInfo
{
	String getWebServiceName();
	String getServiceURL();
	String getOperationName();
	String getActionName();
}
