/*
 * Reads values from servlet requests, servlets, sessions and cookies through reflection, by method
 * name, so the same code serves both javax and jakarta servlet classes without linking against
 * either. Most getters call ReflectionUtility with one of the method-name constants and, on
 * ReflectionException, log only when the exception is not marked cached, then return a neutral
 * default such as "", 0, null or an empty collection. Servlet names are resolved once per servlet
 * class and kept in a static concurrent map shared by all callers. Attribute and session lookups
 * accept a key ending in "()", which is split into an attribute name and a getter chain that
 * runGetterChain applies to the stored value. One shared instance is handed out by getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RequestReflector implements IHttpRequestReflector
{

    /**
     * Static and shared by every caller; debug and trace output from the servlet-version checks
     * also goes through it.
     */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.RequestReflector");


    /**
     * These names are looked up at runtime, so a misspelt name only shows up as a
     * ReflectionException when the call runs.
     */
    private static final String HTTP_SERVLET_GET_SERVLET_NAME = "getServletName";
    private static final String HTTP_SERVLET_GET_SERVLET_CONFIG = "getServletConfig";
    private static final String HTTP_REQUEST_GET_HOST_METHOD = "getRemoteHost";
    private static final String HTTP_REQUEST_GET_REMOTE_USER_METHOD = "getRemoteUser";
    private static final String HTTP_REQUEST_GET_LOCAL_ADDR_METHOD = "getLocalAddr";
    private static final String HTTP_REQUEST_GET_LOCAL_PORT_METHOD = "getLocalPort";
    private static final String HTTP_REQUEST_GET_REMOTE_ADDR_METHOD = "getRemoteAddr";
    private static final String HTTP_REQUEST_GET_REMOTE_PORT_METHOD = "getRemotePort";
    private static final String HTTP_REQUEST_GET_PATH_INFO_METHOD = "getPathInfo";
    private static final String HTTP_REQUEST_GET_CONTEXT_PATH_METHOD = "getContextPath";
    private static final String HTTP_REQUEST_GET_QUERY_STRING_METHOD = "getQueryString";
    private static final String HTTP_REQUEST_GET_SERVLET_PATH_METHOD = "getServletPath";
    private static final String HTTP_REQUEST_GET_SERVER_PORT = "getServerPort";
    /**
     * Public, unlike most of these names, so other classes can refer to the URI and URL getter
     * names.
     */
    public static final String HTTP_REQUEST_GET_REQUEST_URI = "getRequestURI";
    public static final String HTTP_REQUEST_GET_REQUEST_URL = "getRequestURL";
    private static final String HTTP_REQUEST_GET_SCHEME = "getScheme";
    private static final String HTTP_REQUEST_GET_SESSION_ID = "getRequestedSessionId";
    private static final String HTTP_REQUEST_GET_USER_PRINCIPAL = "getUserPrincipal";
    private static final String USER_PRINCIPAL_GET_NAME = "getName";
    private static final String HTTP_REQUEST_GET_HTTP_METHOD = "getMethod";
    private static final String HTTP_REQUEST_GET_ATTRIBUTE = "getAttribute";
    private static final String HTTP_REQUEST_GET_PARAMETER_VALUES = "getParameterValues";
    private static final String HTTP_REQUEST_GET_PARAMETER_NAMES = "getParameterNames";
    private static final String HTTP_REQUEST_GET_PARAMETER_MAP = "getParameterMap";
    private static final String HTTP_REQUEST_GET_COOKIES = "getCookies";
    private static final String HTTP_COOKIE_GET_NAME = "getName";
    private static final String HTTP_COOKIE_GET_VALUE = "getValue";
    private static final String HTTP_COOKIE_GET_PATH = "getPath";
    private static final String HTTP_COOKIE_GET_SECURE = "getSecure";
    private static final String HTTP_REQUEST_GET_HEADER = "getHeader";
    private static final String HTTP_REQUEST_GET_HEADERS = "getHeaders";
    private static final String HTTP_REQUEST_GET_HEADER_NAMES = "getHeaderNames";
    private static final String HTTP_REQUEST_GET_CONTENT_LENGTH = "getContentLength";
    private static final String HTTP_REQUEST_GET_SESSION = "getSession";
    private static final String HTTP_SESSION_GET_ATTRIBUTE_METHOD = "getAttribute";
    private static final String HTTP_SESSION_GET_ATTRIBUTE_NAMES_METHOD = "getAttributeNames";

    /**
     * Shared parameter-type arrays reused on every reflective call; changing their contents would
     * change every lookup that uses them.
     */
    private static final Class[] PARAM_CLASSES_STRING = new Class[]{String.class};
    private static final Class[] PARAM_CLASSES_BOOLEAN = new Class[]{boolean.class};

    /**
     * Passed to getSession(boolean), so an existing session is returned and none is created; when
     * there is no session the servlet API returns null.
     */
    private static final Object[] PARAMS_BOOLEAN_FALSE = new Object[]{false};
    private static final Class[] CLASS_ARRAY_STRING_OBJECT = new Class[]{String.class, Object.class};
    /**
     * Getter chain for the HttpServlet branch: getServletConfig is called first, then
     * getServletName on the config it returns.
     */
    private static final String[] GETTER_SERVLET_CONFIG_SERVLET_NAME = new String[]{HTTP_SERVLET_GET_SERVLET_CONFIG, HTTP_SERVLET_GET_SERVLET_NAME};
	public static final String HTTP_HEADER_REFERER = "Referer";

    /**
     * Cache entry for one servlet class. The field is volatile so a name written by one thread is
     * seen by threads reading the same cached entry.
     */
    static class ServletParams {
        volatile String name;
    }

    /**
     * Keyed by fully qualified servlet class name. Entries are added but never removed, so the map
     * grows with the number of distinct servlet classes seen.
     */
    private static Map<String,ServletParams> servletParamCache =  new ConcurrentHashMap<String,ServletParams>();

	private final static RequestReflector instance = new RequestReflector();

	public final static RequestReflector getInstance() {
		return instance;
	}
	
	/**
	 * True only when the request is non-null, a servlet request class can be found for it, and the
	 * request is assignable to that class.
	 */
	public boolean canWrap(Object request) {
		if (request == null) {
			logger.debug("Returning as request is null.");
			return false;
		}
		Class targetClass = HttpServletVersion.getHttpServletRequestClass(logger, request);
		if (targetClass == null) {
			logger.debugParams("Returning as HttpServlet class is null for request {}.", new Object[]{request});
			return false;
		}
		return ReflectionUtility.isAssignableFrom(targetClass, request);
	}
	
    /**
     * The result serves as the key for servletParamCache; a null argument throws
     * NullPointerException from getClass.
     */
    public String getClassName(Object invokedObject)
    {
        return invokedObject.getClass().getName();
    }

    public String getSimpleClassName(Object invokedObject) 
    {
        return invokedObject.getClass().getSimpleName();
    }

    /**
     * Serves the name from the per-class cache when one is set; otherwise resolves it, stores it
     * in the entry and returns it, so the reflective work happens once per class.
     */
    public String getServletName(Object invokedObject) 
    {
        ServletParams servletParams = servletParamCache.get(getClassName(invokedObject));
        if(servletParams == null){
            servletParams = new ServletParams();
            servletParamCache.put(getClassName(invokedObject), servletParams);
        }
        // A name is only reused once it is non-null, so a getter that returned null leaves the
        // entry empty and the next call resolves it again.
        if(servletParams.name != null){
          return servletParams.name;
        }
        // The servlet version is detected lazily on first use, before the package names below are
        // chosen, because the choice depends on it.
        if (!HttpServletVersion.isHttpServletVersionIdentified()) {
            HttpServletVersion.identifyHttpServletVersion(logger, invokedObject);
        }
        String genericServletClass = "javax.servlet.GenericServlet";
        String httpServletClass = "javax.servlet.http.HttpServlet";
        // The javax names stay in place unless the detected flag is exactly Boolean.TRUE, which
        // includes the case where detection left it null.
        if(HttpServletVersion.getJakartaHttpServlet() != null && HttpServletVersion.getJakartaHttpServlet().equals(Boolean.TRUE)) {
            genericServletClass = "jakarta.servlet.GenericServlet";
            httpServletClass = "jakarta.servlet.http.HttpServlet";
        }
        logger.traceParams("GenericServlet class={} and HttpServlet class={}", new Object[]{genericServletClass, httpServletClass});

        try {
            // The GenericServlet check comes first and calls getServletName directly; the
            // HttpServlet branch reaches the name through the servlet config.
            if(AgentReflectionUtility.isAssignableFrom(genericServletClass, invokedObject)){
                servletParams.name = (String) ReflectionUtility.invokeSimpleGetter(invokedObject, HTTP_SERVLET_GET_SERVLET_NAME);
            }
            else if (AgentReflectionUtility.isAssignableFrom(httpServletClass, invokedObject)){
                servletParams.name = (String) ReflectionUtility.invokeSimpleGetterRecursive(invokedObject, GETTER_SERVLET_CONFIG_SERVLET_NAME);
            }
            else {
                // For a class that is neither, the simple class name is cached, e.g.
                // "OrderServlet" for com.shop.OrderServlet.
                servletParams.name =  invokedObject.getClass().getSimpleName();
            }
        } catch (Exception e) {
            logger.warn("error reading servlet name for servlet " + getClassName(invokedObject) + ". Error Mesage : " + e.getMessage());
            servletParams.name = invokedObject.getClass().getSimpleName();
        }
        return servletParams.name;
    }

    /**
     * Returns the remote host string as the request gives it; "" only when the reflective call
     * fails.
     */
    public String getHost(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_HOST_METHOD);
        } 
        catch (ReflectionException e) 
        {
            // Cached exceptions are not logged; they return the default without output, and the
            // same pattern recurs in the getters below.
            if (! e.isCached()) 
            {
                logger.warn("error reading host name" + e.getMessage(), e);
            }
            return "";
        }
    }

    public int getPort(Object request) 
    {
        try 
        {
            // Uses invokeMethod rather than invokeSimpleGetter, and the Integer result is unboxed
            // to int; on a reflection failure 0 is returned.
            return (Integer) ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_SERVER_PORT);
        } 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting port " + e.getMessage(), e);
            }
            return 0;
        }    
    }
    
    /**
     * The value is normalized so callers never see a negative length.
     */
    public int getContentLength(Object request)
    {
        try
        {        	
            Object contentLength = ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_CONTENT_LENGTH);
            if (contentLength == null)  
            {               
                return 0;
            }
            
            int length = ((Integer) contentLength).intValue();

            // The servlet API reports -1 when the length is unknown; that becomes 0, while 512
            // would pass through unchanged.
            if (length < 0)
            {                                
                length = 0;
            }

            return length;
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.warn("error getting content length" + e.getMessage(), e);
            }
            return 0;
        }
    }

    public String getURI(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_REQUEST_URI);
        } 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error reading URI" + e.getMessage(), e);
            }
            return "";
        }
    }

    /**
     * getRequestURL returns a StringBuffer in the servlet API, so the value is converted with
     * toString; a null result becomes "".
     */
    public String getURL(Object request) 
    {
        try 
        {
            Object value = ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_REQUEST_URL);
            if (value == null) 
            {
                return "";
            }
            return value.toString();
        } 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error reading URL" + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getScheme(Object request) 
    {
        try 
        {
            // Handles a null result the same way getURL does, giving "" instead of null.
            Object value = ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_SCHEME);
            if (value == null) 
            {
                return "";
            }
            return value.toString();
        } 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error reading scheme" + e.getMessage(), e);
            }
            return "";
        }
    }

    public String getSessionID(Object request) 
    {
        try 
        {
            // Returns the session ID the client sent, which may be null when the client sent none;
            // "" only on reflection failure.
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_SESSION_ID);
        } 
        catch (ReflectionException e) 
        {
	        if (! e.isCached()) 
            {
                logger.warn("error reading session ID" + e.getMessage(), e);
            }
            return "";
        }
    }

	/**
	 * Two reflective steps: the principal object is fetched, then getName is called on it.
	 */
	public String getUserPrincipal(Object request) 
    {
		try 
        {
            Object userPrincipal = ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_USER_PRINCIPAL);
            // An absent principal yields the fixed text "No User Principal", which lets callers
            // tell an unauthenticated request apart from the "" returned on failure.
            if (userPrincipal==null) {
            	return "No User Principal";
            } else {
            	return (String) ReflectionUtility.invokeSimpleGetter(userPrincipal, USER_PRINCIPAL_GET_NAME);
            }
        } 
        catch (ReflectionException e) 
        {
	        if (! e.isCached()) 
            {
                logger.warn("error reading user principal" + e.getMessage(), e);
            }
            return "";
        }
	}

	public String getHTTPMethod(Object request) 
    {
		try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_HTTP_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting HTTP method" + e.getMessage(), e);
            }
            return "";
        }
	}

	public String getRemoteUser(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_REMOTE_USER_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting remote user" + e.getMessage(), e);
            }
            return "";
        }
	}

	public String getLocalAddr(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_LOCAL_ADDR_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error getting local address" + e.getMessage(), e);
            }
            return "";
        }	
    }

	/**
	 * The Integer result is unboxed to int; 0 is the fallback when the reflective call fails, as
	 * in getRemotePort.
	 */
	public int getLocalPort(Object request) 
    {
        try 
        {
            return (Integer) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_LOCAL_PORT_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error getting local port" + e.getMessage(), e);
            }
            return 0;
        }
            
	}

	public String getRemoteAddr(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_REMOTE_ADDR_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error getting remote address" + e.getMessage(), e);
            }
            return "";
        }
            
	}

	public int getRemotePort(Object request) 
    {
        try 
        {
            return (Integer) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_REMOTE_PORT_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error getting remote port" + e.getMessage(), e);
            }
            return 0;
        }
	}

	public String getPathInfo(Object request) 
    {
        try 
        {
            // Path info, context path, query string and servlet path are passed through as
            // returned, so a null from the request reaches the caller; "" is returned only on
            // failure.
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_PATH_INFO_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting path info" + e.getMessage(), e);
            }
            return "";
        }
	}

	public String getContextPath(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_CONTEXT_PATH_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting context path" + e.getMessage(), e);
            }
            return "";
        }
	}

	public String getQueryString(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_QUERY_STRING_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting query string" + e.getMessage(), e);
            }
            return "";
        }
	}

	public String getServletPath(Object request) 
    {
        try 
        {
            return (String) ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_SERVLET_PATH_METHOD);
        } catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error getting servlet path" + e.getMessage(), e);
            }
            return "";
        }		
	}	

    /**
     * Returns null both when the parameter is absent and when the call fails, so callers cannot
     * tell the two apart from the result.
     */
    public String[] getParameterValues(Object request, String name)
    {
        try
        {
            Object vals = ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_PARAMETER_VALUES, ReflectionUtility.STRING_CLASS_ARRAY, new Object[] {name});
            if (vals == null)
            {
                return null;
            }
            
            return (String[]) vals;
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Exception in getting parameter " + name + " from request object", e);
            }
            return null;
        }    
    }

	/**
	 * Copies the parameter-name enumeration into a HashSet, so iteration order is not kept; a
	 * failure leaves the set empty rather than null.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getParamNames(Object request) {
		Set<String> names = new HashSet<String>();
		try 
        {
			Enumeration paramsEnum = null;
			paramsEnum = (Enumeration)ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_PARAMETER_NAMES);
			while (paramsEnum.hasMoreElements()) 
            {
				names.add((String)paramsEnum.nextElement());
			}
		} 
       catch (ReflectionException e) 
       {
           if (! e.isCached()) 
           {
                logger.warn("error reading http parameter names " + e.getMessage(), e);
           }
		}
		return names;	
	}

	/**
	 * The container's own map is returned through an unchecked cast without copying; null on
	 * failure.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String[]> getParamMap(Object request) 
    {
		try 
        {
			return (Map<String, String[]>)ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_PARAMETER_MAP);
		} 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error reading http parameter map " + e.getMessage(), e);
            }
            return null;
		}
	}
	
	/**
	 * Each cookie is wrapped with its name and the raw cookie object, which the static cookie
	 * helpers below can read later.
	 */
	public List<RequestCookie> getCookies(Object request) 
    {
		List<RequestCookie> cookieList = new ArrayList<RequestCookie>();
		try 
        {
            Object[] cookies = (Object[])ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_COOKIES);
            if(cookies != null){
            	// A failure reading one cookie's name jumps to the catch, which returns the
            	// cookies already collected; with three cookies and a failure on the second, the
            	// list holds one entry.
            	for (Object cookie : cookies) {	
            		cookieList.add(new RequestCookie((String)ReflectionUtility.invokeSimpleGetter(cookie, HTTP_COOKIE_GET_NAME), cookie));
                }	
            }
			return cookieList;
	    } 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("error reading cookies" + e.getMessage(), e);
            }
            return cookieList;
		}
	}

    /**
     * Returns the enumeration of all values for the header, or null when the reflective call
     * fails.
     */
    public Enumeration<String> getHeaders(Object request, String headerName)
    {
        try
        {
            return (Enumeration<String>) ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_HEADERS, PARAM_CLASSES_STRING, new Object[]{headerName});
        }
        catch (ReflectionException e){
            if (!e.isCached()) 
            {
                logger.warn("Error reading servlet header" + e.getMessage(),e);
            }
        }

        return null;
    }
	/**
	 * A failure gives "", while a header the request does not carry comes back as whatever
	 * getHeader returns.
	 */
	public String getHeader(Object request, String headerName) 
    {
		try 
        {
			return (String)ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_HEADER, PARAM_CLASSES_STRING, new Object[]{headerName});
		} 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error reading servlet header" + e.getMessage(),e);
            }
            return "";
		}
	}

	/**
	 * Each header name is added through toString in enumeration order; the null check in the loop
	 * also keeps the list empty when no enumeration is returned.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getHeaderNames(Object request) 
    {		
		List<String> headerList = new ArrayList<String>();	
		try 
        {
			Enumeration allHeaders = (Enumeration)ReflectionUtility.invokeSimpleGetter(request, HTTP_REQUEST_GET_HEADER_NAMES);

			// containers that deny header access return null here
			while (allHeaders != null && allHeaders.hasMoreElements()) 
            {
	        	headerList.add(allHeaders.nextElement().toString());
	        }
		} 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error reading servlet header names" + e.getMessage(),e);
            }
		} 
		return headerList;
	}

	/**
	 * Resolves a session attribute, with an optional getter chain applied to it; any exception is
	 * caught, always logged, and turned into "".
	 */
	public String getSessionObject(Object request, String sessionKey) 
    {
		try 
        {
            String getterChain = null;
            // The key is split at the last dot before the first "(". For
            // "app.user.getAccount().getId()" the attribute is "app.user" and the chain is
            // "getAccount().getId()". A key such as "getName()" with no dot makes substring(0, -1)
            // throw, and the catch returns "".
            if ( sessionKey.endsWith("()")){
                int indexOfDotBeforeFirstGetter = sessionKey.lastIndexOf('.', sessionKey.indexOf('('));
                getterChain = sessionKey.substring(indexOfDotBeforeFirstGetter +1);
                sessionKey = sessionKey.substring(0, indexOfDotBeforeFirstGetter);
            }

			// The session is fetched with false so that reading an attribute never creates a
			// session.
			Object session = ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_SESSION, PARAM_CLASSES_BOOLEAN, PARAMS_BOOLEAN_FALSE);
			if(session == null) return "";

			Object sessionObj = ReflectionUtility.invokeMethod(session, HTTP_SESSION_GET_ATTRIBUTE_METHOD, PARAM_CLASSES_STRING, new Object[]{sessionKey});
			if(sessionObj == null){
                return "";
            }
            if(getterChain == null){               
			    return sessionObj.toString();
            } else {
                // runGetterChain returns null when the chain yields nothing, so this path can
                // return null where the others return "".
                return runGetterChain(sessionObj, getterChain);
            }		
		} 
        catch (Exception e) 
        {
            logger.warn("Error reading servlet session key [" + sessionKey + "] on object [" + request + "]" + e.getMessage(),e);
            return "";
		}
	}
	/*
	 * Returns the session attribute if it is a String, otherwise its class name
	 */
	public String getSessionObjectIfString(Object request, String sessionKey) 
	{
		// A missing session, a missing attribute and any exception all give "", so an empty result
		// does not show which of these occurred.
		try 
		{		
			Object session = ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_SESSION, PARAM_CLASSES_BOOLEAN, PARAMS_BOOLEAN_FALSE);
			if(session == null) return "";

			Object sessionObj = ReflectionUtility.invokeMethod(session, HTTP_SESSION_GET_ATTRIBUTE_METHOD, PARAM_CLASSES_STRING, new Object[]{sessionKey});
			if(sessionObj == null){
			    return "";
			}else if (sessionObj instanceof String){
				return sessionObj.toString();
			} else{
                return sessionObj.getClass().getName();
            }		
		} 
		catch (Exception e) 
		{
			logger.warn("Error getting session object" + e.getMessage(),e);
			return "";
		}
	}

	
	/**
	 * Returns null when there is no session or on any exception, so callers must check for null
	 * before enumerating.
	 */
	public Enumeration<String> getAllSessionKeysAsEnum(Object request) 
    {
		try 
        {
			Object session = ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_SESSION, PARAM_CLASSES_BOOLEAN, PARAMS_BOOLEAN_FALSE);
			
			if(session == null) return null;
			
			return (Enumeration<String>)ReflectionUtility.invokeSimpleGetter(session, HTTP_SESSION_GET_ATTRIBUTE_NAMES_METHOD);

		} 
        catch (Exception e) 
        {
            logger.warn("Error getting session keys" + e.getMessage(),e);
            return null;
		}
	}

    /**
     * Works on any object, not only requests; the chain string, e.g. "getItems().size()", is
     * handed as a whole to invokeSimpleGetterRecursiveWithString.
     */
    public String runGetterChain(Object request, String getterChain)
    {
       Object getterChainObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, getterChain);
       // A null chain result is logged only at debug level and returned as null, not "".
       if (getterChainObj == null)
       {
           logger.debugParams("Error executing getter chain [{}] on request object", new Object[]{getterChain});
           return null;
       }

       // String.valueOf turns non-String results into text, e.g. an Integer 3 becomes "3".
       return String.valueOf(getterChainObj);
    }

    /**
     * Always returns null.
     */
    public Map<String, String> getPostBackData(Object request) 
    {
        return null;
    }

    /**
     * These cookie helpers throw ReflectionException to their caller instead of returning a
     * default, so the caller decides how to handle failure.
     */
    static String getCookiePath(Object cookieObject) throws ReflectionException
    {
        return (String) ReflectionUtility.invokeSimpleGetter(cookieObject, HTTP_COOKIE_GET_PATH);
    }

    static String getCookieValue(Object cookieObject) throws ReflectionException
    {
        return (String) ReflectionUtility.invokeSimpleGetter(cookieObject, HTTP_COOKIE_GET_VALUE);
    }

    static Boolean getCookieSecure(Object cookieObject) throws ReflectionException
    {
        // The result is cast to Boolean, so a null from the getter passes through as null.
        return (Boolean) ReflectionUtility.invokeSimpleGetter(cookieObject, HTTP_COOKIE_GET_SECURE);
    }

    /**
     * Nothing is returned, so callers cannot see whether the attribute was set; failures not
     * marked cached are logged at error level.
     */
    @Override
    public void setAttribute(Object requestObject, String name, Object value) {
        try
        {
            ReflectionUtility.invokeMethod(requestObject, "setAttribute", CLASS_ARRAY_STRING_OBJECT, new Object[]{name, value});
        } catch (ReflectionException e)
        {
            if ( ! e.isCached() )
            {
                logger.error("Error calling setAttribute on request object: " + requestObject.getClass().getName(), e);
            }
        }
    }

    /**
     * Same split as getSessionObject: "cart.getItems().size()" reads attribute "cart" and runs
     * "getItems().size()" on it.
     */
    @Override
	public String getAttribute(Object request, String attributeKey) 
    {
		try 
        {
            String getterChain = null;
            if ( attributeKey.endsWith("()")){
                int indexOfDotBeforeFirstGetter = attributeKey.lastIndexOf('.', attributeKey.indexOf('('));
                // A key ending in "()" with no dot before its first "(" has no attribute name to
                // look up, so "" is returned at once.
                if (indexOfDotBeforeFirstGetter < 0) {
                    return "";
                }
                getterChain = attributeKey.substring(indexOfDotBeforeFirstGetter+1);
                attributeKey = attributeKey.substring(0, indexOfDotBeforeFirstGetter);
            }
			Object attributeValue = ReflectionUtility.invokeMethod(request, HTTP_REQUEST_GET_ATTRIBUTE, PARAM_CLASSES_STRING, new Object[]{attributeKey});
			// A missing attribute gives "", while the getter-chain path can return null when the
			// chain yields nothing.
			if(attributeValue == null){
				return "";
			}
            if(getterChain != null){
                return runGetterChain(attributeValue, getterChain);
            }else{
			    return attributeValue.toString();
            }
		} 
        catch (ReflectionException e) 
        {
            if (! e.isCached()) 
            {
                logger.warn("Error reading servlet attribute" + e.getMessage(),e);
            }
            return "";
		}
	}
}
