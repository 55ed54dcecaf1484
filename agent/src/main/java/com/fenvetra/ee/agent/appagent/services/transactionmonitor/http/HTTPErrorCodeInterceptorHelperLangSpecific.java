package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

/**
 * Both caches are static and shared by all threads. They record class names whose lookups already
 * failed, so reflection is not retried for them.
 */
public class HTTPErrorCodeInterceptorHelperLangSpecific
{
    private static final ADConcurrentSet<String> setOfClassesWithoutGetRequestMethod = new ADConcurrentSet<String>();
    private static final ADConcurrentSet<String> setOfClassesWithoutRequestField = new ADConcurrentSet<String>();

    /**
     * finds the ServletRequest behind a servlet response, via a getRequest method or a request field,
     * and returns its request URI
     *
     * @param servletResponse the servlet response that might have a getRequest to issue the uri query
     * @param logger the logger
     *
     * @return the URI, or null if it cannot be found
     */
    public static String getUriFromServletResponse(Object servletResponse, IADLogger logger)
    {
        String returnURI = null;
        boolean reflectionError = false;
        Object servletRequest = null;
        // Throws if servletResponse is null, so callers must pass a non-null response.
        final String className = AgentReflectionUtility.getClassName(servletResponse.getClass());

        // if this class is already known to lack a getRequest method,
        // treat it as a reflection error right away
        if (!setOfClassesWithoutGetRequestMethod.contains(className))
        {
            try
            {
                servletRequest = ReflectionUtility.invokeSimpleGetter(servletResponse, "getRequest");
            }
            catch (ReflectionException re)
            {
                reflectionError = true;
                setOfClassesWithoutGetRequestMethod.add(className);
                if (logger.isDebugEnabled()){
                    logger.debug(re.toString(), re);
                }
            }
        }
        else
        {
            reflectionError = true;
        }

        // The field fallback runs only when getRequest is missing or threw. A getter that returns
        // null does not fall back to the field.
        if (servletRequest == null && reflectionError && !setOfClassesWithoutRequestField.contains(className))
        {
            try
            {
                // fall back to reading the request field directly
                servletRequest = ReflectionUtility.getField(servletResponse, "request", true);
            }
            catch (ReflectionException re)
            {
                // A class that lacks both the getter and the field is never probed again. Later
                // calls on it return null right away.
                setOfClassesWithoutRequestField.add(className);
                if (logger.isDebugEnabled())
                {
                    logger.debug(re.toString(), re);
                }
            }
        }

        if (servletRequest != null){
			returnURI = getUriFromServletRequest(servletRequest, logger);
			if (logger.isDebugEnabled()){
				logger.debug(returnURI != null ? "Found URI " + returnURI + " from ServletResponse" : "Unable to find URI in ServletResponse");
			}
        } else {
			if (logger.isDebugEnabled()){
				logger.debug("Unable to find ServletRequest in ServletResponse");
			}
        }

        return returnURI;
    }

    /**
     * Returns null and logs at error level when getRequestURI cannot be invoked.
     */
    static String getUriFromServletRequest(Object servletRequest, IADLogger logger)
    {
        String returnURI = null;
        try
        {
            returnURI = (String) ReflectionUtility.invokeMethod(servletRequest, "getRequestURI");
        }
        catch (ReflectionException re)
        {
            logger.error("ReflectionException trying to obtain request URI from " + servletRequest.toString() + ".  Exception = " + re.toString(), re);
        }
        return returnURI;
    }
}
