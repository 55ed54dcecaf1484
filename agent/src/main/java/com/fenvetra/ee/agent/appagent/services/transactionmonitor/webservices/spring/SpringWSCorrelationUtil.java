/*
 * Reads the text of one named SOAP header from a Spring WS message context using reflection only.
 * A getter chain from SpringWSConstants turns the context into an iterator over its headers. Each
 * header's name is read through a second chain, and the first header whose name matches has its
 * text returned via getText. A null context, no matching header, or a ReflectionException all give
 * null, so callers treat null as "header not available".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringWSCorrelationUtil 
{
	/**
	 * Initializing the Spring WS Correlation Util
	 */
	@Inject
	public SpringWSCorrelationUtil()
	{
		
	}
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.SpringWSCorrelationUtil");

	public String readHeaderFromMessageContext(Object soapMessageContext, String headerToBeRead)
	{
		if (soapMessageContext == null)
		{
			logger.debug("SpringWS Message context is null, therefore cannot read the header");
			return null;
		}
		
		try
		{
			Iterator headerListIterator = (Iterator) ReflectionUtility.invokeSimpleGetterRecursive(soapMessageContext, SpringWSConstants.HEADER_LIST_ITERATOR_GETTER_CHAIN);
			
			while(headerListIterator.hasNext())
			{
				Object headerObject = headerListIterator.next();
				String headerName = (String) ReflectionUtility.invokeSimpleGetterRecursive(headerObject,SpringWSConstants.HEADER_NAME_GETTER_CHAIN);
				// The match is exact and case-sensitive, and headers whose name resolves to null
				// are skipped. The first matching header is returned, so any later header with the
				// same name is never read.
				if (headerName!= null  && headerName.equals(headerToBeRead))
				{
					String headerValue = (String) ReflectionUtility.invokeMethod(headerObject, "getText");
					logger.debugParams("Header value {}" , headerValue);
					return headerValue;
				}
			}
			logger.debugParams("{} is not present in the header list of spring soap message context",headerToBeRead);
		}
		catch (ReflectionException re)
		{
			// Only exceptions not flagged as cached are logged; either way the method falls
			// through to return null.
			if (!re.isCached())
				logger.debug("Reflection exception when looking for required header from soap envelope", re);
		}	
		return null;
		
	}
	
}
