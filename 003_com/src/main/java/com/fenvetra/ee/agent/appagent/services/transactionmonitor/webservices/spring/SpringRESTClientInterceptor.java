/*
 * Resolves the host and port of an outgoing Spring REST client call from the first argument of the
 * intercepted method, for the HTTP response-time interceptor it extends. A String argument is
 * first rewritten so that URI template braces and query or fragment text don't break parsing, then
 * parsed into a java.net.URI. A URI argument is used as is, and both cases go through
 * HttpHostUtil.httpHostConstructor. A missing, null or other-typed argument, or a string that
 * still fails to parse, yields null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringRESTClientInterceptor extends HTTPResponseTimeInterceptor
{
    private static final String NAME = "com.fenvetra.SpringWSClientInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client";
    /**
     * ID is this interceptor's position in the registry's Id enum, and getInterceptorId returns
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRESTClientInterceptor.ordinal();

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.SpringWSClientInterceptor");

    @Inject
    public SpringRESTClientInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, sensitiveDataScrubber);
    }


    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
    {
        /** logic to extract uri details from target object */
        if (paramValues.length < 1 || paramValues[0] == null) return null;

        /** paramValues[0] could be of string or URI type */
        if(paramValues[0] instanceof String)
        {
            try
            {
                String urlStr = (String) paramValues[0];
                if(urlStr.indexOf('{') > -1){
                    urlStr = urlStr.replace('{', '$');
                    urlStr = urlStr.replace("}", "");
                }
                int encodeIdx = urlStr.indexOf('?');
                encodeIdx = encodeIdx != -1 ? encodeIdx : urlStr.indexOf('#');
                if(encodeIdx != -1 ){
                    urlStr = urlStr.substring(0, encodeIdx + 1) + URLEncoder.encode(urlStr.substring(encodeIdx + 1), "utf-8");
                }
                URI uri = new URI(urlStr);
                return HttpHostUtil.httpHostConstructor(uri);
            }
            catch (Exception e)
            {
                // A string that cannot be parsed is expected here, so it is only logged at trace
                // level and the call is treated as having no resolvable host.
                if(logger.isTraceEnabled())
                    logger.trace("Error handling url, URISyntaxException can be ignored", e);
                return null;
            }
        }
        else if(paramValues[0] instanceof URI)
        {
            URI uri = (URI) paramValues[0];
            return HttpHostUtil.httpHostConstructor(uri);
        }
        else
        {
            if(logger.isDebugEnabled())
                logger.debug(String.format("First parameter [%s] is neither of type String or URI", paramValues[0]));

            return null;
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

}
