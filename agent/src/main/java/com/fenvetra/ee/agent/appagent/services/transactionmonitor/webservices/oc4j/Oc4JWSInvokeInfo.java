package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Web service call details of an Oc4J web service client invocation, read lazily via reflection.
 */
public class Oc4JWSInvokeInfo implements IWebServiceInvokeInfo
{
	
  /**
   * Stub class object of Oc4J Web service client. 
   */
  private final Object stub;
	
  /**
   * State object of the Oc4J Web service call. 
   */
  private final Object state;
	
  // Service URL
  private final String serviceUrl;
  
  // Web service name
  private String serviceName = null;
  
  // Operation name
  private String operationName = null;
	
  private static final String	GET_SERVICE_NAME		= "getServiceName";
  private static final String GET_LOCAL_PART= "getLocalPart";
  private static final String GET_MESSAGE_CONTEXT = "getMessageContext";
  private static final String GET_PROPERTY = "getProperty";
  private static final Class[] STRING = new Class[]{ String.class };
  private static final String[] OPERATION_NAME_PROP = new String[] {"oracle.j2ee.ws.mgmt.interceptor.operation-qname"};
  
  private static final String EMPTY_STRING = "";
	
  public Oc4JWSInvokeInfo(Object invokedObject, Object[] paramValues)	
  {
    this.stub = invokedObject;
    // Expects at least two arguments, the URL String first and the call state second; fewer
    // arguments throw, and a non-String first one fails the cast.
    this.state = paramValues[1];
    this.serviceUrl = (String)paramValues[0];
  }

  public String getServiceURL()
  {
    return serviceUrl;
  }

  /**
   * Method to get web service name.
   */
  public String getWebServiceName()
  {
    // Computed once and cached. Failures give an empty string, which is cached too, so the
    // reflective lookup is not retried.
    if (serviceName == null)
      {
        serviceName = parseServiceName(stub);
      }
    return serviceName;
  }

  /**
   * Method to get Action name
   */
  public String getActionName()
  {
    // No action name is reported for Oc4J web services.
    return null;
  }

  /**
   * Method to get operation name.
   */
  public String getOperationName()
  {
    // Cached like the service name; an empty result also stops later retries.
    if(operationName == null)
      {
        operationName = parseOperationName(state);
      }
    return operationName;
  }

  private String parseServiceName(Object stub)
  {
    try
    {
      Object serviceQName = ReflectionUtility.invokeSimpleGetter(stub, GET_SERVICE_NAME);
      if (serviceQName == null)
      {
        return EMPTY_STRING;
      }
      // Takes the local part of the service QName without its namespace; it can return null, which
      // would make the next call look it up again.
      return (String)ReflectionUtility.invokeSimpleGetter(serviceQName, GET_LOCAL_PART);
    }
    catch (ReflectionException e)
    {
      return EMPTY_STRING;
    }
  }
  
  private String parseOperationName(Object state)
  {
    try
    {
      if (state == null)
      {
        return EMPTY_STRING;
      }
      // Get message context of the SOAP message for the given state 
      Object soapMsgCtx = ReflectionUtility.invokeSimpleGetter(state,GET_MESSAGE_CONTEXT);
      if (soapMsgCtx == null)
      {
        return EMPTY_STRING;
      }
      // Get operation name from the message context.
      Object operationQName = ReflectionUtility.invokeMethod(soapMsgCtx,GET_PROPERTY,STRING,OPERATION_NAME_PROP);
      if (operationQName == null)
      {
        return EMPTY_STRING;
      }
      return (String)ReflectionUtility.invokeSimpleGetter(operationQName, GET_LOCAL_PART);
    }
    catch (ReflectionException e)
    {
      return EMPTY_STRING;
    }
  }
  
}
