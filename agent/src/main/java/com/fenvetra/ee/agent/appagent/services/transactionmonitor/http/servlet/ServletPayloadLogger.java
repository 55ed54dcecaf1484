/*
 * Copies an HTTP request's parameters, headers, string-valued session attributes and cookies onto
 * a transaction Snapshot as properties. logRequestPayload is the public entry point, and it calls
 * four private collectors in a fixed order. Each collector builds a fresh HashMap from the
 * ServletRequest wrapper and hands it to the snapshot. Parameters and session strings are
 * flattened with CollectionHelper.mapToString, while headers and cookies go to the snapshot's
 * scrub-and-add methods. Parameters can instead come from the Struts parameter map of the
 * transaction monitor's current request context. Each collector catches its own exceptions and
 * logs a warning, so a snapshot can end up with only some of the four properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServletPayloadLogger
{
    /**
     * The logger name is a fixed string rather than this class's name, so log configuration has to
     * target that exact name.
     */
    private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.tm.ws.http.ServletPayloadLogger");

    public static void logRequestPayload(ServletRequest servletRequest, Snapshot pTxSnapshot)
    {
        // Each collector has its own try block, so an exception in one is logged and the next
        // still runs. logHeaders, logSessionObjects and logCookies catch only Exception. An Error
        // from one of them reaches the outer Throwable catch, and the collectors after it are
        // skipped.
        try
        {
            logParams(servletRequest, pTxSnapshot);
            logHeaders(servletRequest, pTxSnapshot);
            logSessionObjects(servletRequest, pTxSnapshot);
            logCookies(servletRequest, pTxSnapshot);
        }
        catch (Throwable e)
        {
            logger.warn("Error logging request payload", e);
        }
    }

    private static void logParams(ServletRequest servletRequest, Snapshot pTxSnapshot)
    {
        try
        {
            Map<String, String> httpParams = new HashMap<String, String>();
            Map<String, String[]> paramsForStruts = null;
            // The Struts map is fetched before the request check and is used only when
            // servletRequest is null. A null request context leaves it null, and that branch is
            // then skipped.
            ICurrentRequestContext requestContext = TransactionMonitoringService
                .getTransactionMonitor().getCurrentRequestContext();
            if (requestContext != null)
            {
                paramsForStruts = requestContext.getParamsForStrutsRequest();
            }

            // A non-null request takes priority: the Struts map is ignored even when it has
            // entries.
            if (servletRequest != null)
            {
                // grab parameter names from the request
                for(String param : servletRequest.getHttpParamNames())
                {
                    String[] values =servletRequest.getParameterValues(param);

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("adding parameter name [" + param + "] value " + StringOperations.convertToCommaSeparateString(values));
                    }
                    // Each name maps to one string built from all of its values. A name that
                    // appears twice just rewrites the same entry.
                    httpParams.put(param, StringOperations.convertToCommaSeparateString(values));
                }
            }
            else if (paramsForStruts != null && paramsForStruts.size() > 0 )
            {
                Set keySet = paramsForStruts.keySet();

                // grab parameter names from the request params map
                for (Iterator i = keySet.iterator(); i.hasNext();)
                {
                    // The map's keys are typed as String, so String.valueOf gives back the same
                    // key that the following get uses to find the value array.
                    String key = String.valueOf(i.next());
                    httpParams.put(key, CollectionHelper.arrayToString(paramsForStruts.get(key)));
                }
            }

            // The property is added even when the map is empty, so reaching this line always
            // records an HTTP Parameters entry.
            pTxSnapshot.addToProperty("HTTP Parameters", CollectionHelper.mapToString(httpParams));
        }
        catch (Throwable e)
        {
            logger.warn("Error logging request parameters", e);
        }
    }

    private static void logHeaders(ServletRequest servletRequest, Snapshot pTxSnapshot)
    {
        try
        {
            Map<String, String> headers = new HashMap<String, String>();
            
            // Each header name is resolved through getHeader to a single value. The map is passed
            // unflattened so the snapshot can apply its header scrubbing.
            List<String> headerNames = servletRequest.getHeaderNames();

            for(String headerName : headerNames)
            {
                headers.put(headerName, servletRequest.getHeader(headerName));
            }

            pTxSnapshot.scrubAndAddHeaderProperty(headers);
        }
        catch (Exception e)
        {
            logger.warn("Error logging request headers", e);
        }
    }

    private static void logSessionObjects(ServletRequest servletRequest, Snapshot pTxSnapshot)
    {
        try
        {
            Map<String, String> sessionObjects = new HashMap<String, String>();
            // A null enumeration leaves the map empty, and the empty result is still recorded
            // below.
            Enumeration<String> sessionKeys = servletRequest.getAllSessionKeysAsEnum();
            if (sessionKeys != null)
            {
                while(sessionKeys.hasMoreElements())
                {
                    String key = sessionKeys.nextElement();

                    // Only keys whose session object comes back as a non-null String are kept;
                    // other attributes are left out.
                    String sessionObj = servletRequest.getSessionObjectIfString(key);
                    
                    if (sessionObj != null)
                    {
                        sessionObjects.put(key, sessionObj);
                    }
                }
            }

            pTxSnapshot.addToProperty("Session String Objects", CollectionHelper.mapToString(sessionObjects));

        }
        catch (Exception e)
        {
            logger.warn("Error logging session objects", e);
        }
    }

    private static void logCookies(ServletRequest servletRequest, Snapshot pTxSnapshot)
    {
        try
        {
            Map<String, String> cookies = new HashMap<String, String>();
            List<RequestCookie> allCookies = servletRequest.getCookies();
            for (RequestCookie cookie : allCookies)
            {
                // Cookies that share a name overwrite each other, so the last one in the list is
                // the value passed on.
                cookies.put(cookie.getName(), cookie.getValue());
            }

            // As with headers, cookies go in as a raw map so the snapshot can scrub them before
            // storing.
            pTxSnapshot.scrubAndAddCookieProperty(cookies);
        }
        catch (Exception e)
        {
            logger.warn("Error logging session objects", e);
        }
    }
}
