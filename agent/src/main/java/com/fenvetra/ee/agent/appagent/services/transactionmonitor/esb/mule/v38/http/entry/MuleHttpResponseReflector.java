/*
 * Writes headers and cookies into Mule HTTP response objects by reflection. It reads the
 * response's "headers" field and calls put(name, value) on it. addHeader first lets the superclass
 * handle the header, then writes into the response only when its class name is listed in
 * allowedResponseClasses. addCookiesToResponse and addHeadersToResponse write without that class
 * check and send each put through addHeaderInHeaderMap. ReflectionException is caught in every
 * method and logged only when isCached() is false.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleHttpResponseReflector extends AAsyncCustomHttpResponseReflector
{

	/**
     * My logger
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http..MuleHttpResponseReflector");
    
    /**
     * List of Http Response Classes supported
     */
    private final List<String> allowedResponseClasses = new ArrayList<>();
    
	/**
	 * Fills the list that addHeader checks. The class name must match exactly, so a subclass of
	 * these responses is skipped.
	 */
	@Inject
	public MuleHttpResponseReflector() 
	{
		allowedResponseClasses.add("org.mule.module.http.internal.domain.response.DefaultHttpResponse");
		allowedResponseClasses.add("org.mule.runtime.http.api.domain.message.response.DefaultHttpResponse");
	}

	
	@Override
	/**
	 * Add a new header
	 * @param name
	 * @param value
	 */
	public void addHeader(Object response, String name, String value) 
	{
		// Runs before the class check, so it happens even for response types that are not written
		// to here.
		super.addHeader(response, name, value);
		try 
		{
			if(!allowedResponseClasses.contains(response.getClass().getName())){
				return;
			}
			Object headers = ReflectionUtility.getField(response, "headers", true);
			Object[] params = new Object[] {name, value};
			// Types.OBJECT_OBJECT_CLASS_ARRAY selects a put method with two Object parameters, as
			// the debug message also states.
			ReflectionUtility.invokeMethod(headers, "put", Types.OBJECT_OBJECT_CLASS_ARRAY, params);
			logger.debugParams("added header in mule response with [Object,Object], name={}, value={}", params);
		} catch (ReflectionException e) 
		{
			if (!e.isCached()) 
			{
				logger.warn("Could not add header in response object.", e);
			}
		}
	
	}
	
	/**
	 * Catches its own failure, so a calling loop goes on to the next header when one put fails.
	 * This path logs at error level, while addHeader logs at warn.
	 */
	private void addHeaderInHeaderMap(Object headerMap, String name, String value){
		try{
			Object[] params = new Object[] {name, value};
			ReflectionUtility.invokeMethod(headerMap, "put", Types.OBJECT_OBJECT_CLASS_ARRAY, params);
			logger.debugParams("added header in mule response with [Object,Object], name={}, value={}", params);
		} catch(ReflectionException e){
			if (!e.isCached()) 
			{
				logger.error("Could not add header in response object", e);
			}
		}
	}
	
	@Override
	public void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) 
	{
		try{
			// Nothing is done for a null response or for a null or empty cookie map.
			if(response == null || cookieMap == null || cookieMap.size() <= 0){
				return;
			}
			
			Object headers = ReflectionUtility.getField(response, "headers", true);
			// Adds one Set-Cookie header per cookie, with its value encoded by CookieUtility.
			for(String cookieName : cookieMap.keySet()){
				String cookieStr = CookieUtility.encode(cookieMap.get(cookieName));
				addHeaderInHeaderMap(headers, "Set-Cookie", cookieStr);
			}
		
		} catch(ReflectionException e){
			 if (!e.isCached()) 
	             {
	                 logger.error("Could not add header in response object", e);
	             }
		}
	}
	
	@Override
	protected void addHeadersToResponse(Map<String, String> headerMap, Object response){
		try{
			for(Map.Entry<String, String> entry : headerMap.entrySet()){
				// The headers field is read again for each entry. If that read fails, the
				// remaining entries are skipped, while a failing put skips only its own entry.
				Object headers = ReflectionUtility.getField(response, "headers", true);
				addHeaderInHeaderMap(headers, entry.getKey(), entry.getValue());
			}
		} catch (ReflectionException e) 
		{
			if (!e.isCached()) 
			{
				logger.warn("Could not add header in response object.", e);
			}
			
		}
	}
}
