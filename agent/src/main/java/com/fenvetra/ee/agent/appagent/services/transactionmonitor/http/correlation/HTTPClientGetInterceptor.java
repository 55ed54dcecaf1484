/*
 * Intercepts HTTP client connection requests that carry a path and an optional query, turns them
 * into an HTTPHost for exit-call tracking, and reports response time and error metrics. Host and
 * port are read by reflection from the connection object's Host and Port fields, and the path
 * comes from the first argument. The query comes from the second argument when that argument is a
 * String or an array of name-value pair objects. Any reflection or URL failure is logged and
 * yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for <code>HTTPClient.HTTPConnection</code> requests that take
 * a path and an optional query string or <code>NVPair</code> array.
 */
@Singleton
public class HTTPClientGetInterceptor extends AHTTPClientInterceptor
{

    private static final int ID = FastInterceptorClassRegistry.Id.HTTPClientGetInterceptor.ordinal();
    
    private static final String NAME = "com.fenvetra.tm.HTTPClientGetInterceptor";
    private static final String DESC = "exit.http.HTTPClientGet";

    /**
     * The JVM name that Class.getName returns for an array of HTTPClient.NVPair. It is compared as
     * text, so no reference to the NVPair class is needed.
     */
    private final static String NV_PAIR_ARRAY_CLASS = "[LHTTPClient.NVPair;";
    private final static String NV_PAIR_GET_NAME_METHOD= "getName";
    private final static String NV_PAIR_GET_VALUE_METHOD = "getValue";
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.HTTPClientGetInterceptor");

    @Inject
    public HTTPClientGetInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    public int getInterceptorId()
    {
        return ID;
    }
    
    public String getName()
    {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        // Report response time and error metrics for this interceptor
        return true;  
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        try
        {
            String host = (String)ReflectionUtility.getField(invokedObject, "Host");
            int port = (Integer)ReflectionUtility.getField(invokedObject, "Port");
            
            String path = (String) paramValues[0]; 
            
            // The query stays empty when there is no second argument, when that argument is null,
            // or when it has any other type, and then no ? is added to the path.
            String query = "";
            if(paramValues.length > 1 && paramValues[1] != null)
            {
            	if(paramValues[1] instanceof String)
            		query = (String) paramValues[1];
            	else if(paramValues[1].getClass().getName().equals(NV_PAIR_ARRAY_CLASS))
            		query = getQueryStringFromNVPairArray(paramValues[1]);
            }
            
            // E.g. path /search with query q=x becomes /search?q=x.
            if(!StringOperations.isEmpty(query))
            		path = path + "?" + query;
            	
            URL url = new URL("http", host, port, path);
            return HttpHostUtil.httpHostConstructor(url);
            
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.warn("Failed to get fields from HTTPConnection object", e);
            }
        }
        catch (MalformedURLException e)
        {
        	logger.error("Unexpected URL exception when creating HTTPHost", e);
        }
        
        return null;
    }
    
    /**
     * Reads each pair's name and value through getName and getValue by reflection and joins them
     * as name=value with &. E.g. pairs (a,1) and (b,2) give a=1&b=2&, trimmed to a=1&b=2. Values
     * are not URL-encoded here, and an empty array gives an empty string. A failing reflective
     * call propagates to getHostAndPortInfo, which logs it.
     */
    private String getQueryStringFromNVPairArray(final Object nvPairArray) throws ReflectionException
    {
    	StringBuffer sb = new StringBuffer();
    	for(Object nvPair : (Object[]) nvPairArray){
    		String name = (String) ReflectionUtility.invokeMethod(nvPair, NV_PAIR_GET_NAME_METHOD);
    		String value = (String) ReflectionUtility.invokeMethod(nvPair, NV_PAIR_GET_VALUE_METHOD);
    		sb.append(name).append("=").append(value).append("&");
    	}
    	
    	// drop the trailing '&'
    	if (sb.length() > 0)
    	{
    		sb.setLength(sb.length() - 1);
    	}
    	
    	return sb.toString();
    }
    
}
