/*
 * Adapts an HTTP message and the receiver object that handled it to the HTTP request payload type,
 * reading every value through ReflectionUtility by method name. initPayload must run first: it
 * stores both objects and reads the raw URI from the request line right away. The request line,
 * endpoint URI and header map are fetched on first use and kept in fields. Reflection failures are
 * logged at debug level and become null, empty or placeholder values instead of exceptions. reset
 * clears every stored field, so the same instance can be filled again for another message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.AHttpRequestPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MuleHttpPayload extends AHttpRequestPayload
{
    /**
     * Shared by all instances; each debug call is guarded by isDebugEnabled so no message is built
     * when debug logging is off.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.MuleHttpPayload");
    /**
     * Used when the receiver's endpoint URI cannot be read; once stored it is kept like a real
     * URI, so the lookup is not tried again until reset.
     */
    private static final URI DEFAULT_URI = URI.create("http://unknown_server");

    //the mule message object
    private Object httpRequest;

    //the receiver object
    private Object invokedObject;

    //result of getRequestLine() on the mule message
    private Object requestLine;

    //endpoint URI of the receiver
    private URI endpointUri;

    /**
     * Header name to value map built once per message; names match case-sensitively, and a
     * repeated header name keeps only its last value.
     */
    private Map<String, String> headers;

    //getUri() of the request line -> may include query params
    private String uri;
    /**
     * Cached copy of uri with any query string removed, filled lazily by getUri.
     */
    private String uriWithoutParam;

    /**
     * Binds this payload to a message and its receiver, and caches the request line through
     * getRequestLine as a side effect. If reading the URI fails, uri stays null, so getUri and
     * getUrl return null.
     */
    public void initPayload(Object payload, Object object)
    {
        this.httpRequest = payload;
        this.invokedObject = object;

        try
        {
            uri = (String) ReflectionUtility.invokeSimpleGetter((getRequestLine()), "getUri");
        }
        catch (ReflectionException re)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Could not get URI", re);
            }
        }
    }

    @Override
    public void reset()
    {
        // Clears the derived caches as well as the source objects, so no value from the previous
        // message survives reuse; the parent's state is cleared last.
        httpRequest = null;
        invokedObject = null;
        requestLine = null;
        endpointUri = null;
        headers = null;
        uri = null;
        uriWithoutParam = null;
        super.reset();
    }

    private Object getRequestLine()
    {
        // Only a non-null result is kept; after a failure requestLine stays null and the next call
        // tries again.
        if (requestLine == null)
        {
            try
            {
                requestLine = ReflectionUtility.invokeSimpleGetter(httpRequest, "getRequestLine");
            }
            catch (ReflectionException re)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Could not get request line from mule message", re);
                }
            }
        }
        return requestLine;
    }

    private URI getRequestEndpointUri()
    {
        if (endpointUri == null)
        {
            //falls back to a placeholder URI if the endpoint URI can't be read
            endpointUri = (URI) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "messageReceiver.endpoint.endpointUri.getUri()");
            // Replacing null with DEFAULT_URI means getHost and getPort never call a method on a
            // null URI.
            if (endpointUri == null)
            {
                endpointUri = DEFAULT_URI;
                if (logger.isDebugEnabled())
                {
                    logger.debug("Could not get endpoint URI");
                }
            }
        }
        return endpointUri;
    }

    private Map<String, String> getHeaders()
    {
       if (headers == null)
       {
           // The map exists before the reflective read, so a failure leaves an empty or partly
           // filled map that stays cached; getHeader then returns null and getHeaderNames a short
           // or empty list.
           headers = new HashMap<String, String>();
           try
           {
               Object o = ReflectionUtility.invokeSimpleGetter(httpRequest, "getHeaders");
               if (o != null && o instanceof Object[])
               {
                   Object[] nameValuePairs = (Object[]) o;
                   for (int i = 0; i < nameValuePairs.length; i++)
                   {
                       headers.put((String)ReflectionUtility.invokeSimpleGetter(nameValuePairs[i], "getName"),
                                   (String)ReflectionUtility.invokeSimpleGetter(nameValuePairs[i], "getValue"));
                   }
               }
           }
           catch (ReflectionException re)
           {
               if (logger.isDebugEnabled())
               {
                   logger.debug("Could not get HTTP Headers");
               }
           }
       }
       return headers;
    }

    @Override
    public String getSimpleClassName()
    {
        // Without a receiver object, both class-name getters return an empty string instead of
        // calling RequestReflector.
        if (invokedObject != null)
        {
            return RequestReflector.getInstance().getSimpleClassName(invokedObject);
        }
        return "";
    }

    @Override
    public String getClassName()
    {
        if (invokedObject != null)
        {
            return RequestReflector.getInstance().getClassName(invokedObject);
        }
        return "";
    }

    @Override
    public String getHttpMethod()
    {
        try
        {
            // Read again on each call, not cached; any reflection failure yields null.
            return (String) ReflectionUtility.invokeSimpleGetter(getRequestLine(), "getMethod");
        }
        catch (ReflectionException re)
        {
            if (logger.isDebugEnabled())
            {
               logger.debug("Could not get HTTP Method", re);
            }
        }
        return null;
    }

    @Override
    public String getUri()
    {
        // Computed once per message. For uri /orders?id=7 the index is 7 and the result is
        // /orders. The index > 0 test keeps a uri with no '?', or one that starts with '?', whole.
        // While uri is null, null is returned and nothing is cached.
        if (uri != null && uriWithoutParam == null)
        {
            int index = uri.indexOf('?');
            if (index > 0)
            {
                uriWithoutParam = uri.substring(0, index);
            }
            else
            {
                uriWithoutParam = uri;
            }
        }
        return uriWithoutParam;
    }

    @Override
    public String getUrl()
    {
        // Returns the same query-free path as getUri, not a full URL with scheme and host.
        return getUri();
    }

    @Override
    public String getHost()
    {
        // Host and port come from the receiver's endpoint, not from the request; an endpoint URI
        // without an explicit port gives -1 from getPort.
        return getRequestEndpointUri().getHost();
    }

    @Override
    public int getPort()
    {
        return getRequestEndpointUri().getPort();
    }

    @Override
    public String getHeader(String name)
    {
        return getHeaders().get(name);
    }

    @Override
    public List<String> getHeaderNames()
    {
        // A new list on each call, so callers can change it without touching the cached map; its
        // order follows HashMap iteration and is not fixed.
        return new ArrayList<String>(getHeaders().keySet());
    }

}
