/*
 * Adapts one typed IHttpServletRequest view to the IHttpRequestReflector interface, so request
 * data is read through direct interface calls rather than reflection. Each request getter calls
 * the wrapped request and, on any Throwable, logs at error level and returns a fallback. The
 * fallback is "" for text, 0 for numbers, null for arrays, maps and header enumerations, or the
 * collection built so far. Class-name, servlet-name and session lookups always go to the shared
 * RequestReflector singleton. Cookies fall back to that singleton only on a RuntimeException or
 * NoClassDefFoundError, and attribute getter chains are also run by it. Methods that read the
 * wrapped request ignore their Object argument, so an accessor serves only the request it was
 * built with.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.bciengine.templates.ICookie;
import com.fenvetra.ee.agent.appagent.services.bciengine.templates.IHttpServletRequest;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ServletRequestIntfAccessor implements IHttpRequestReflector  
{
  private final IADLogger logger;
  private final IHttpServletRequest servletRequestImpl;

  /**
   * Static, so every accessor shares the one reflective instance obtained when this class is
   * initialised.
   */
  private static final IHttpRequestReflector realServletRequestReflector = RequestReflector.getInstance();

  /**
   * Package-private; the logger is supplied by the caller and is used for every failure report
   * below.
   */
  ServletRequestIntfAccessor(IHttpServletRequest servletRequestImpl, IADLogger logger)
  {
    this.logger = logger;
    this.servletRequestImpl = servletRequestImpl;
  }

  // This is so that unchanged methods can pass the calls through to the actual accessor

  public String getClassName(Object invokedObject) {
    return realServletRequestReflector.getClassName(invokedObject);
  }
  public String getSimpleClassName(Object invokedObject) 
  {
    return realServletRequestReflector.getSimpleClassName(invokedObject);
  }
  public String getServletName(Object invokedObject)
  {
    return realServletRequestReflector.getServletName(invokedObject);
  }

  // This uses the interface-class

  public String getHost(Object request)
  {
    // Returns the client's host as reported by getRemoteHost, not the server's host.
    try 
    {
      return servletRequestImpl.getRemoteHost();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRemoteHost()", t), t);
      return "";
    }

  }
  
  public int getPort(Object request) {
    // Reads getServerPort, the server side of the connection; the client port comes from
    // getRemotePort below.
    try 
    {
      return servletRequestImpl.getServerPort();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRemotePort()", t), t);
      return 0;
    }
  }

  public int getContentLength(Object request) {
    try 
    {
      return servletRequestImpl.getContentLength();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getContentLength()", t), t);
      return 0;
    }
  }

  public String getURI(Object request) {
    try 
    {
      return servletRequestImpl.getRequestURI();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRequestURI()", t), t);
      return "";
    }
  }

  public String getURL(Object request)
  {
    try 
    {
      // getRequestURL yields a mutable buffer, so toString is needed to return a String.
      return servletRequestImpl.getRequestURL().toString();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRequestURL()", t), t);
      return "";
    }
  }
  
  public String getScheme(Object request)
  {
    try 
    {
      return servletRequestImpl.getScheme();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getScheme()", t), t);
      return "";
    }
  }

  
  public String getSessionID(Object request)
  {
    try 
    {
      return servletRequestImpl.getRequestedSessionId();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRequestedSessionId()", t), t);
      return "";
    }

  }

  public String getUserPrincipal(Object request)
  {
    try
    {
      Principal userPrincipal = servletRequestImpl.getUserPrincipal();
      // A missing principal yields the fixed text "No User Principal", which keeps an
      // unauthenticated request distinct from a failed call, which yields "".
      if (userPrincipal == null) 
      {
        return "No User Principal";
      } 
      else
      {
        return userPrincipal.getName();
      }
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getUserPrincipal()", t), t);
      return "";
    }
    
  }

  public String getHTTPMethod(Object request)
  {
    try 
    {
      return servletRequestImpl.getMethod();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getMethod()", t), t);
      return "";
    }

  }
  
  public String getRemoteUser(Object request)
  {
    try 
    {
      return servletRequestImpl.getRemoteUser();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRemoteUser()", t), t);
      return "";
    }
  }
  
  public String getLocalAddr(Object request)
  {
    try 
    {
      return servletRequestImpl.getLocalAddr();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getLocalAddr()", t), t);
      return "";
    }
  }

  public int getLocalPort(Object request)
  {
    try 
    {
      return servletRequestImpl.getLocalPort();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getLocalPort()", t), t);
      return 0;
    }
  }

  public String getRemoteAddr(Object request)
  {
    try 
    {
      return servletRequestImpl.getRemoteAddr();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRemoteAddr()", t), t);
      return "";
    }
  }

  public int getRemotePort(Object request)
  {
    try 
    {
      return servletRequestImpl.getRemotePort();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getRemotePort()", t), t);
      return 0;
    }
  }

  public String getPathInfo(Object request)
  {
    try 
    {
      return servletRequestImpl.getPathInfo();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getPathInfo()", t), t);
      return "";
    }
  }


  public String getContextPath(Object request)
  {
    try 
    {
      return servletRequestImpl.getContextPath();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getContextPath()", t), t);
      return "";
    }
  }

  public String getQueryString(Object request)
  {
    try 
    {
      return servletRequestImpl.getQueryString();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getQueryString()", t), t);
      return "";
    }
  }

  public String getServletPath(Object request)
  {
    try 
    {
      return servletRequestImpl.getServletPath();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getServletPath()", t), t);
      return "";
    }
  }

  public String[] getParameterValues(Object request, String name)
  {
    try 
    {
      // Unlike the text getters, a failure here yields null rather than an empty value, so callers
      // must check for null.
      return servletRequestImpl.getParameterValues(name);
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getParameterValues()", t), t);
      return null;
    }
  }

  
  public Set<String> getParamNames(Object request)
  {
    // The set is created before the try, so a failure partway through the enumeration still
    // returns the names already collected.
    Set<String> names = new HashSet<String>();
    try 
    {
      Enumeration paramsEnum = servletRequestImpl.getParameterNames();
      while (paramsEnum.hasMoreElements())
      {
        names.add( (String)paramsEnum.nextElement());
      }
     }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getServletPath()", t), t);
    
    }
    return names;
  }

  
  public Map<String,String[]> getParamMap(Object request)
  {
    try 
    {
      return servletRequestImpl.getParameterMap();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getParameterMap()", t), t);
      return null;
    }
  }
  
  /**
   * Wraps each ICookie in a RequestCookie keyed by its name; a null cookie array gives an empty
   * list.
   */
  public List<RequestCookie> getCookies(Object request)
  {
  	List<RequestCookie> cookieList = new ArrayList<RequestCookie>();
    try 
    {
      ICookie[] cookies = servletRequestImpl.getCookiesAsICookies();
      if (cookies != null) {
        for (ICookie cookie : cookies)
        {
            	cookieList.add(new RequestCookie(cookie.getName(),cookie));
        }
      }
    }
    catch (RuntimeException e)
    {
      // fall back to the reflective accessor
      if (logger.isDebugEnabled()){
      logger.debug(String.format("%s caught calling IHttpServletRequest.getCookiesAsICookies()", e), e);
      }
      return realServletRequestReflector.getCookies(request);
    }
    catch (NoClassDefFoundError e)
    {
      // fall back to the reflective accessor
      if (logger.isDebugEnabled()){
      logger.debug(String.format("%s caught calling IHttpServletRequest.getCookiesAsICookies()", e), e);
      }
      return realServletRequestReflector.getCookies(request);
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getCookiesAsICookies()", t), t);
    }
    return cookieList;
  }
  
  public Enumeration<String> getHeaders(Object request, String headerName) 
  {
    try 
    {
      return servletRequestImpl.getHeaders(headerName);
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getHeaders()", t), t);
      return null;
    }
  }

  public String getHeader(Object request, String headerName)
  {
    try 
    {
      return servletRequestImpl.getHeader(headerName);
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getHeader()", t), t);
      return "";
    }
  }


  public List<String> getHeaderNames(Object request)
  {
    List<String> headerList = new ArrayList<String>();
    try 
    {
      // Each name is converted with toString, so a non-String element does not cause a
      // ClassCastException.
      Enumeration allHeaders = servletRequestImpl.getHeaderNames();
      while (allHeaders.hasMoreElements()) 
      {
        headerList.add(allHeaders.nextElement().toString());
      }
    
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getHeaderNames()", t), t);
    }
    return headerList;
  }

  
  // Delegated to the reflective accessor
  public String getSessionObject(Object request, String sessionKey)
  { 
    return realServletRequestReflector.getSessionObject(request, sessionKey);
  }
  public String getSessionObjectIfString(Object request, String sessionKey)
  {
    return realServletRequestReflector.getSessionObjectIfString(request,  sessionKey);
  }
  public Enumeration<String> getAllSessionKeysAsEnum(Object request)
  {
    return realServletRequestReflector.getAllSessionKeysAsEnum(request);
  }
  /**
   * Always null: this accessor offers no post-back data.
   */
  public Map<String,String> getPostBackData(Object request)
  {
	return null;
  }

  public void setAttribute(Object requestObject, String name, Object value)
  {
    try 
    {
      // The value goes to the wrapped request; the requestObject argument is not used.
      servletRequestImpl.setAttribute(name, value);
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.setAttribute()", t), t);
    }
  }

  /**
   * A key ending in "()" is split at the last dot before its first '(' into an attribute name and
   * a getter chain. For example, "a.b.getX().getY()" reads attribute "a.b" and runs
   * "getX().getY()" on it. A missing attribute gives "".
   */
  public String getAttribute(Object request, String attributeKey)
  {
    try 
    {
      String getterChain = null;
      if (attributeKey.endsWith("()")) {
        // For a key with no dot before '(' such as "getX()", this index is -1, so the substring
        // call below throws and the catch returns "".
        int indexOfDotBeforeFirstGetter = attributeKey.lastIndexOf('.', attributeKey.indexOf('('));
        getterChain = attributeKey.substring(indexOfDotBeforeFirstGetter+1);
        attributeKey = attributeKey.substring(0, indexOfDotBeforeFirstGetter);
      }

      Object o = servletRequestImpl.getAttribute(attributeKey);
      if (o == null) return "";

      if (getterChain != null) {
        // The chain runs on the attribute's value; without a chain the value's toString is
        // returned.
        return RequestReflector.getInstance().runGetterChain(o, getterChain);
      }
      return o.toString();
    }
    catch (Throwable t)
    {
      logger.error(String.format("%s caught calling IHttpServletRequest.getServletPath()", t), t);
      return "";
    }
  
  
  }



}
