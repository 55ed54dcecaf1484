/*
 * Reads and writes properties on Mule messages, and reads headers from Mule HTTP requests. All of
 * it goes through reflection on class and member names, with no Mule types imported. The
 * correlation id lives under APPDYNAMICS_PROPERTY_KEY. Readers try the inbound scope first and
 * then the outbound one, while writers always use the outbound scope. Scopes are resolved as
 * static fields of Mule's PropertyScope class, through the message's own class loader, by the name
 * of the local PropertyScope constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.List;

public class MuleESBUtil 
{
	//Mule class names
	public static final String MULE_MESSAGE = "org.mule.DefaultMuleMessage";
	public static final String MULE_EVENT = "org.mule.api.MuleEvent";
	public static final String PROPERTY_SCOPE = "org.mule.api.transport.PropertyScope";
	
	public static final String APPDYNAMICS_PROPERTY_KEY = "APPDYNAMICS_GUID";
	
	public static String getADMuleCorrelationId(Object message, IADLogger logger)
	{		
		// Inbound wins: a message carrying the id in both scopes returns the inbound value.
		// Outbound is checked only when the inbound read gives null, which includes an inbound
		// read that failed.
		String value = getInboundMuleMessageProperty(message, APPDYNAMICS_PROPERTY_KEY, logger);
		if (value == null) 
		{
			value = getOutboundMuleMessageProperty(message, APPDYNAMICS_PROPERTY_KEY, logger);
		}
		return value;
	}

	public static String getInboundMuleMessageProperty(Object oMessage, String key, IADLogger logger)
	{	
		return getMuleMessageProperty(oMessage, key, PropertyScope.INBOUND, logger);
	}
	
	public static String getInboundOrOutboundMessageProperty(Object oMessage, String key, IADLogger logger)
	{
		String value = getInboundMuleMessageProperty(oMessage, key, logger);
		if (value == null) 
		{
			value = getOutboundMuleMessageProperty(oMessage, key, logger);
		}
		return value;
	}
	
	public static String getOutboundMuleMessageProperty(Object oMessage, String key, IADLogger logger)
	{
		return getMuleMessageProperty(oMessage, key, PropertyScope.OUTBOUND, logger);
	}
	
	public static String getMuleMessageProperty(Object oMessage, String key, PropertyScope scope, IADLogger logger)
	{	
		String value = null;
		try
		{
			// String.valueOf(scope) gives INBOUND or OUTBOUND, which must match the static field
			// names on Mule's PropertyScope. Loading through the message's class loader finds the
			// same Mule class the message uses.
			Object oScope = ReflectionUtility.getStaticField(PROPERTY_SCOPE, oMessage.getClass().getClassLoader(), String.valueOf(scope));
			 // The parameter types come from the runtime class of the resolved scope object, and
			 // the result is cast to String.
			 value = (String)ReflectionUtility.invokeMethod(oMessage, "getProperty", new Class[] {String.class, oScope.getClass() }, new Object[] { key, oScope });
		}
		catch (Throwable t)
		{
			// Any failure, including a null message, a missing Mule class or a non-String value,
			// is logged and gives a null result instead of an exception.
			logger.error("Error in pulling AD Mule correlation id", t);
		}
		
		return value;
	}
	
	
	public static String setNewADMuleCorrelationId(Object message) throws ReflectionException 
	{
		// Each call stores a fresh random UUID as the outbound id and returns it, so the caller
		// can use it as a cache key.
		String correlationKey = UUIDUtils.getRandomUUID();
		setOutboundMuleMessageProperty(message, APPDYNAMICS_PROPERTY_KEY, correlationKey);
		return correlationKey;
	}
	
	public static void setADMuleCorrelationId(Object message, String adMuleCorrelationId) throws ReflectionException {
		setOutboundMuleMessageProperty(message, APPDYNAMICS_PROPERTY_KEY, adMuleCorrelationId);
	}

	public static void setSingularityHeader(Object message, String header) throws ReflectionException {
		setOutboundMuleMessageProperty(message, "singularityheader", header);
	}

	public static void setOutboundMuleMessageProperty(Object message, String key, String value) throws ReflectionException
	{
		setMuleMessageProperty(message, key, value, PropertyScope.OUTBOUND);
	}
	
	/**
	 * The constant names double as reflective field names, so renaming them breaks the lookups of
	 * Mule's PropertyScope fields.
	 */
	public static enum PropertyScope
    {
    	INBOUND, OUTBOUND;
    }
	
	public static void setMuleMessageProperty(Object message, String key, String value, PropertyScope scope) throws ReflectionException 
	{

		// Unlike the getter, this lets failures propagate, as a ReflectionException or a runtime
		// exception such as a NullPointerException for a null message.
		Object oScope = ReflectionUtility.getStaticField(PROPERTY_SCOPE, message.getClass().getClassLoader(), String.valueOf(scope));
		// Because the value type is declared as Object, the lookup targets setProperty(String,
		// Object, PropertyScope).
		ReflectionUtility.invokeMethod(message, "setProperty", new Class[] {String.class, Object.class, oScope.getClass() },
											new Object[] { key, value, oScope });
	}
	
	public static Object getMuleMessage(Object o, IADLogger logger) throws ReflectionException
	{
		Object oMessage;
		// An object of DefaultMuleMessage or a subclass is returned as is, and a MuleEvent is
		// unwrapped with getMessage. Anything else gets a warning and null, and a null argument
		// throws NullPointerException.
		if (ReflectionUtility.equalsOrIsAssignableFrom(o.getClass(), MULE_MESSAGE)) 
		{
			oMessage = o;
		}
		else if (ReflectionUtility.equalsOrIsAssignableFrom(o.getClass(), MULE_EVENT)) 
		{
			oMessage = ReflectionUtility.invokeSimpleGetter(o, "getMessage");
			
			if (oMessage == null) 
			{
				logger.warn("No message associated with event");
				return null;
			}
		} 
		else 
		{
			logger.warn("Parameter must be either a MuleMessage or a MuleEvent");
			return null;
		}
		return oMessage;
	}

	public static String getSingularityHttpHeader(Object muleHttpRequest, IADLogger logger) throws ReflectionException {
		return getHttpHeader(muleHttpRequest, "singularityheader", logger);
	}

	public static String getTraceparentHttpHeader(Object muleHttpRequest, IADLogger logger) throws ReflectionException {
		return getHttpHeader(muleHttpRequest, "traceparent", logger);
	}

	public static String getTracestateHttpHeader(Object muleHttpRequest, IADLogger logger) throws ReflectionException {
		return getHttpHeader(muleHttpRequest, "tracestate", logger);
	}

	private static String getHttpHeader(Object muleHttpRequest, String headerName, IADLogger logger) throws ReflectionException
	{
		if (muleHttpRequest != null)
		{
			// Walks request.headers.headers by reflection and treats the inner value as a List of
			// header objects, each with name and value fields.
			Object headerGroup = ReflectionUtility.getField(muleHttpRequest, "headers");
			if (headerGroup != null) 
			{
				Object headers = ReflectionUtility.getField(headerGroup, "headers");
				if (headers != null) 
				{
					List headerList = (List)headers;
					for (int i = 0; i < headerList.size(); ++i) 
					{
						Object header = headerList.get(i);
						String name = (String)ReflectionUtility.getField(header, "name", true);
						// Names are compared exactly, case included, so a header named
						// "SingularityHeader" does not match "singularityheader".
						if (StringOperations.isNotEmpty(name) && name.equals(headerName)) 
						{
								String headerValue = (String)ReflectionUtility.getField(header, "value", true);
								// A matching header with an empty value is logged and skipped
								// while the loop continues, so a later entry with the same name
								// and a value can still be returned.
								if (StringOperations.isNotEmpty(headerValue)) 
								{
									return headerValue;
								}
								else 
								{
									logger.debugParams("Header value is null for {}", new Object[] {name});
								}
							

						}
					}
				}
			}
		}
		// Null when the request is null, either headers field is null, or no matching header has a
		// non-empty value.
		return null;
	}

}
