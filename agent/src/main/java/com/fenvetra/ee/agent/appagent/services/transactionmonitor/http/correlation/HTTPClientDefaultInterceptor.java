/*
 * Intercepts requests on an HTTP client connection, turns them into an HTTPHost for exit-call
 * tracking and reports response time and error metrics. The host and port come from the connection
 * object's Host and Port fields, read by reflection, and the path comes from the call's first
 * argument. All other request handling is left to the inherited interceptor base. Dagger builds it
 * with a sensitive-data scrubber that is passed to the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for <code>HTTPClient.HTTPConnection</code> requests.
 */
@Singleton
public class HTTPClientDefaultInterceptor extends AHTTPClientInterceptor
{
    /**
     * The id is the ordinal of this interceptor's entry in the fast interceptor registry, so
     * reordering that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.HTTPClientDefaultInterceptor.ordinal();
    
    private static final String NAME = "com.fenvetra.tm.HTTPClientDefaultInterceptor";
    private static final String DESC = "exit.http.HTTPClientDefault";

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.HTTPClientDefaultInterceptor");

    @Inject
    public HTTPClientDefaultInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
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
            URL url = new URL("http", host, port, path);
            return HttpHostUtil.httpHostConstructor(url);
            
        }
        catch (ReflectionException e)
        {
            // A ReflectionException whose isCached() is true is not logged.
            if (!e.isCached())
            {
                logger.warn("Failed to get fields from HTTPConnection object", e);
            }
        }
        catch (MalformedURLException e)
        {
        	logger.warn("Unexpected URL exception when creating HTTPHost", e);
        }
        
        return null;
    }
}
