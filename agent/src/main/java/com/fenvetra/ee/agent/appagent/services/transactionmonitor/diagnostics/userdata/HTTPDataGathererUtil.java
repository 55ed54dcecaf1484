package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPDataGathererUtil
{
	/**
	 * Gathers http request parameters from the servlet engine and puts them into the {@code httpParams} Map.
	 * @param httpParams          Map to store http parameters.
	 * @param paramsForStruts	 parameters used when there is no servlet request, may be null
	 * @param servletRequest	 servlet request, may be null
	 * @param agentProperties	 the agent properties
	 * @param logger	the logger
	 */
	public static void gatherAllHTTPParameters(Map<String, String> httpParams, Map<String, String[]> paramsForStruts, ServletRequest servletRequest, 
			IAgentProperties agentProperties, IADLogger logger)
	{
		// Either source of parameters may be absent; with neither, only post-back data (if any)
		// ends up in httpParams.
		logger.debug("collecting all http parameters");
		
		// A servlet request takes precedence: when it is present, paramsForStruts is ignored even
		// if non-empty.
		if(servletRequest != null)	{
		Set<String> params = servletRequest.getHttpParamNames();
		if (params != null) {
	
			for (String param : params) {
			    String[] values = servletRequest.getParameterValues(param);
			    logger.debugParams("adding parameter name [{}] value {}", param, values);
			    // Multiple values for one name are flattened into a single comma separated string,
			    // so httpParams holds one entry per parameter name.
			    httpParams.put(param, StringOperations.convertToCommaSeparateString(values));
			}
		} else {
			logger.debug("No http params found");
		}
    }
	else if (paramsForStruts != null && paramsForStruts.size() > 0){
    	 // Raw iterator over the keys; each key is turned into a string with String.valueOf before
    	 // use as the map key.
    	 Iterator iter = paramsForStruts.keySet().iterator();
    	    while (iter.hasNext()) {
    	        String key = String.valueOf(iter.next());
    	        
    	      // The cast assumes every value in paramsForStruts is a String array.
    	      httpParams.put(key, CollectionHelper.arrayToString((String[]) paramsForStruts.get(key)));
    	    }
    }
		// Runs on every path, including when servletRequest is null.
		addPostBackData(servletRequest, httpParams, agentProperties);
	}

	/**
	 * Merges post-back data into httpParams, but only when the agent runs on .NET; on other
	 * platforms this does nothing.
	 */
	public static void addPostBackData(ServletRequest servletRequest, Map<String, String> httpParams,
			IAgentProperties agentProperties)	{
		// servletRequest is dereferenced without a null check here, so on .NET a null request
		// passed from gatherAllHTTPParameters reaches this call.
		if (agentProperties.isDotNet()) {
			Map<String, String> postBackData = servletRequest.getRequestReflector()
					.getPostBackData(servletRequest.getRequest());

			if (postBackData != null)	{				
				// Post-back entries are merged after the request parameters, so they may replace
				// entries with the same name.
				CollectionHelper.putAll(httpParams, postBackData);
			}
		}
	}

	/**
	 * Gathers the named cookies from the servlet request and puts them into the {@code cookies} Map.
	 * @param cookies            Map to store cookies.
	 * @param cookiesNeeded Set containing names of cookies to be collected
	 * @param servletRequest	   the servlet request to extract cookies from
	 * @param logger	the logger
	 */
	public static void gatherAllCookies(Map<String, String> cookies, Set<String> cookiesNeeded, ServletRequest servletRequest, IADLogger logger)
	{

        if (logger.isDebugEnabled()) {
            logger.debug("collecting cookies" + cookiesNeeded);
        }

        // getCookies is iterated directly, so it must not return null.
        List<RequestCookie> reqCookies = servletRequest.getCookies();
        for (RequestCookie cookie : reqCookies) {
            // Only cookies whose names are in cookiesNeeded are copied. If several cookies share a
            // name, the last one wins.
            if (cookiesNeeded.contains(cookie.getName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("adding parameter name [" + cookie.getName() + "] value [" + cookie.getValue() + "]");
                }
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
	}

    /**
	 * Gathers all cookies from the servlet request and puts them into the {@code cookies} Map.
	 * @param cookies            Map to store cookies.
	 * @param servletRequest	   the servlet request to extract cookies from
	 * @param logger	the logger 
	 */
	public static void gatherAllCookies(Map<String, String> cookies, ServletRequest servletRequest, IADLogger logger)
	{

        // Builds the needed set from every cookie name on the request, so the delegate call copies
        // all cookies.
        Set<String> cookiesNeeded = new HashSet<String>();
        List<RequestCookie> reqCookies = servletRequest.getCookies();
        for (RequestCookie cookie : reqCookies) {
			cookiesNeeded.add(cookie.getName());
		}

		HTTPDataGathererUtil.gatherAllCookies(cookies, cookiesNeeded, servletRequest, logger);
	}


    /**
	 * Gathers http request header values from the servlet engine and puts them into the {@code headers} Map.
	 * @param headers            Map to store headers.
	 * @param servletRequest the request to extract header information from
	 * @param logger	the logger 
	 */
	public static void gatherAllHeaders(Map<String, String> headers, ServletRequest servletRequest, IADLogger logger)
	{
		// Every stored key gets the "Header-" prefix, for example "Header-Accept".
		gatherAllHeadersWithPrefix(headers, servletRequest, "Header-", logger);
	}

	/**
	 * Gathers http request header values from the servlet engine and puts them into the {@code headers} Map.
	 * @param headersNeeded Set containing names of headers
	 * @param headers            Map to store headers.
	 * @param servletRequest	   the servlet request to extract parameters from	
     * @param logger logger
	 */
	public static void gatherAllHeaders(Set<String> headersNeeded, Map<String, String> headers, ServletRequest servletRequest, IADLogger logger)
	{
		gatherAllHeadersWithPrefix(headersNeeded, headers, servletRequest, "Header-", logger);
	}

	/**
	 * Gathers http request header values from the servlet engine and puts them into the {@code headers} Map.
	 * @param headers            Map to store headers.
	 * @param servletRequest the request to extract header information from
	 * @param logger logger
	 */
	public static void gatherAllHeadersWithPrefix(Map<String, String> headers, ServletRequest servletRequest,
                                                  String prefix, IADLogger logger)
	{
        // Copies the header names so the loop below works on its own set. getHeaderNames must not
        // return null.
        Set<String> headersNeeded = new HashSet<String>(servletRequest.getHeaderNames());
		gatherAllHeadersWithPrefix(headersNeeded, headers, servletRequest, prefix, logger);
	}

	/**
	 * Gathers http request header values from the servlet engine and puts them into the {@code headers} Map.
	 * @param headersNeeded Set containing names of headers
	 * @param headers            Map to store headers.
	 * @param servletRequest the request to extract header information from
	 * @param logger the logger
     */
	public static void gatherAllHeadersWithPrefix(Set<String> headersNeeded, Map<String, String> headers,
                                                  ServletRequest servletRequest, String prefix, IADLogger logger)
	{

         if (logger.isDebugEnabled()) {
            logger.debug("collecting headers" + headersNeeded);
         }

         // The header value is stored even when it is null, so a requested header that is missing
         // still gets a key.
         for(String headerNeeded : headersNeeded) {
             String headerValue = servletRequest.getHeader(headerNeeded);
             if (logger.isDebugEnabled()) {
            logger.debug("adding header name [" + prefix + headerNeeded + "] value [" + headerValue + "]");
                 }

              // Keys are prefix plus header name, which keeps headers apart from parameters stored
              // in the same user data map.
              headers.put(prefix + headerNeeded, headerValue);
         }

	}


}
