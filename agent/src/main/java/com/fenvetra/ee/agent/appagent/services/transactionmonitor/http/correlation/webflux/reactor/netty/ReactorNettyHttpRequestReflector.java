/*
 * Adapts a Reactor Netty request object to the agent's request-reflector interface. Connection and
 * header facts (host, ports, addresses, scheme, method, URI, cookies, headers) are delegated to
 * ReactorNettyReflectorUtils, passing this class's logger. Query-string parameters are parsed here
 * from the reflected uri(). Session, servlet, attribute and body members return fixed empty, null
 * or placeholder values. Every parameter lookup reparses the query string from scratch, because no
 * parsed map is kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyHttpRequestReflector implements IHttpRequestReflector {

  private static final String UNKNOWN = "unknown";
  /**
   * Only a query piece that splits into exactly a key and a value is kept; see getParamMap.
   */
  private static final int KEY_VALUE_ARRAY_LENGTH = 2;
  private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReactorNettyHttpRequestReflector");

  /**
   * This shared helper does the reflective reads. Each call passes this class's logger, so its
   * messages appear under this reflector's category.
   */
  private final ReactorNettyReflectorUtils reactorNettyReflectorUtils;

  @Inject
  public ReactorNettyHttpRequestReflector(ReactorNettyReflectorUtils reactorNettyReflectorUtils) {
    this.reactorNettyReflectorUtils = reactorNettyReflectorUtils;
  }

  @Override
  public String getClassName(Object invokedObject) {
    // A null invokedObject throws NullPointerException here.
    return invokedObject.getClass().getName();
  }

  @Override
  public String getSimpleClassName(Object invokedObject) {
    return invokedObject.getClass().getSimpleName();
  }

  @Override
  public String getServletName(Object invokedObject) {
    return "";
  }

  @Override
  public String getHost(Object request) {
    return reactorNettyReflectorUtils.getHost(logger, request);
  }

  @Override
  public int getPort(Object request) {
    return reactorNettyReflectorUtils.getPort(logger, request);
  }

  @Override
  public int getContentLength(Object request) {
    String contentLength = reactorNettyReflectorUtils.getHeader(logger, request, "Content-Length");
    try {
      // A missing header gives 0. So does a value that is not a plain decimal int, for example
      // "12a" or a number above Integer.MAX_VALUE.
      return contentLength != null ? Integer.parseInt(contentLength) : 0;
    } catch (NumberFormatException e) {
      logger.debug("Unable to get content length");
      return 0;
    }
  }

  @Override
  public String getURI(Object request) {
    return reactorNettyReflectorUtils.getURI(logger, request);
  }

  @Override
  public String getURL(Object request) {
    return "";
  }

  @Override
  public String getScheme(Object request) {
    return reactorNettyReflectorUtils.getScheme(logger, request);
  }

  @Override
  public String getSessionID(Object request) {
    return "";
  }

  @Override
  public String getUserPrincipal(Object request) {
    // Always returns the constant "unknown" rather than null.
    return UNKNOWN;
  }

  @Override
  public String getHTTPMethod(Object request) {
    return reactorNettyReflectorUtils.getHTTPMethod(logger, request);
  }

  @Override
  public String getRemoteUser(Object request) {
    return null;
  }

  @Override
  public String getLocalAddr(Object request) {
    return reactorNettyReflectorUtils.getLocalAddr(logger, request);
  }

  @Override
  public int getLocalPort(Object request) {
    return reactorNettyReflectorUtils.getLocalPort(logger, request);
  }

  @Override
  public String getRemoteAddr(Object request) {
    return reactorNettyReflectorUtils.getRemoteAddr(logger, request);
  }

  @Override
  public int getRemotePort(Object request) {
    return reactorNettyReflectorUtils.getRemotePort(logger, request);
  }

  @Override
  public String getPathInfo(Object request) {
    return null;
  }

  @Override
  public String getContextPath(Object request) {
    return null;
  }

  @Override
  public String getQueryString(Object request) {
    String uri = null;
    try {
      // Reads uri() by reflection; any reflection failure leaves uri null, which then yields a
      // null query.
      uri = (String) ReflectionUtility.invokeMethod(request, "uri");
    } catch (ReflectionException e) {
      // Only failures not marked as cached are logged.
      if (!e.isCached()) {
        logger.debug("Failed to get uri from request object", e);
      }
    }
    String query = null;
    int queryIndex;
    // Everything after the first '?' is the query. For "/a?x=1&y=2", queryIndex is 2 and the
    // result is "x=1&y=2". A trailing '?' gives an empty string, and no '?' gives null.
    if (uri != null && (queryIndex = uri.indexOf('?')) != -1) {
      query = uri.substring(queryIndex + 1);
    }
    return query;
  }

  @Override
  public String getServletPath(Object request) {
    return null;
  }

  @Override
  public String[] getParameterValues(Object request, String name) {
    // The whole query string is reparsed on each call, and a request with no query gives null
    // rather than an empty array.
    Map<String, String[]> paramMap = getParamMap(request);
    return paramMap != null ? paramMap.get(name) : null;
  }

  @Override
  public Set<String> getParamNames(Object request) {
    Map<String, String[]> paramMap = getParamMap(request);
    // No query string gives an immutable empty set instead of null.
    return paramMap != null ? paramMap.keySet() : Collections.<String>emptySet();
  }

  @Override
  public Map<String, String[]> getParamMap(Object request) {
    String queryString = getQueryString(request);
    // Null, not an empty map, means the request has no query at all.
    if (queryString == null) {
      return null;
    }
    Map<String, String[]> mapOfParameterValuesFromQueryString = new HashMap<String, String[]>();
    // splits the query string into key/value pairs
    String[] keyAndValues = ServletRequest.splitQueryString(queryString);

    for (String nextKeyAndValue : keyAndValues) {
      // splits the individual key value into an array with 2 entries,
      // namely the key and the value
      String[] keyValueArray = StringRegexOperations.split(nextKeyAndValue, "=");
      // Only pieces that split into exactly two parts are kept; any other piece is skipped without
      // notice.
      if (keyValueArray.length == KEY_VALUE_ARRAY_LENGTH) {
        String[] listOfValues = mapOfParameterValuesFromQueryString.get(keyValueArray[0]);
        // Only the value goes through the URL replacement table; the key is used as written.
        String value = editQueryStringValue(keyValueArray[1]);
        if (listOfValues == null) {
          mapOfParameterValuesFromQueryString.put(keyValueArray[0], new String[] {value});
        } else {
          // Repeated keys build up in arrival order. For "x=1&x=2", the first pass stores {"1"},
          // and the second copies it into a two-slot array, giving {"1","2"}.
          String[] newArray = new String[listOfValues.length + 1];
          System.arraycopy(listOfValues, 0, newArray, 0, listOfValues.length);
          newArray[newArray.length - 1] = value;
          mapOfParameterValuesFromQueryString.put(keyValueArray[0], newArray);
        }
      }

    }
    return mapOfParameterValuesFromQueryString;
  }

  @Override
  public List<RequestCookie> getCookies(Object request) {
    return reactorNettyReflectorUtils.getRequestCookies(logger, request);
  }

  @Override
  public Enumeration<String> getHeaders(Object request, String headerName) {
    // Splits the single header value returned by getHeader on commas into separate enumeration
    // entries.
    return Collections.enumeration(StringOperations.parseCommaSeparatedString(
        getHeader(request, headerName)));
  }

  @Override
  public String getHeader(Object request, String headerName) {
    return reactorNettyReflectorUtils.getHeader(logger, request, headerName);
  }

  @Override
  public List<String> getHeaderNames(Object request) {
    // Always returns a new, empty, mutable list, so header names are never listed for this request
    // type.
    return new ArrayList<>();
  }

  @Override
  public String getSessionObject(Object request, String sessionKey) {
    return null;
  }

  @Override
  public String getSessionObjectIfString(Object request, String sessionKey) {
    return null;
  }

  @Override
  public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
    // Returns null here rather than an empty enumeration.
    return null;
  }

  @Override
  public Map<String, String> getPostBackData(Object request) {
    return null;
  }

  /**
   * Does nothing: nothing set here is stored, and getAttribute always returns null.
   */
  @Override
  public void setAttribute(Object requestObject, String name, Object value) {

  }

  @Override
  public String getAttribute(Object request, String attributeKey) {
    return null;
  }

  private String editQueryStringValue(String originalValue) {
    String returnValue = originalValue;
    // Each pattern and replacement pair is applied in table order, so a later pair sees the output
    // of the earlier ones.
    for (String[] nextReplaceStrings : ServletRequest.URL_REPLACE_STRINGS) {
      returnValue = StringRegexOperations.replaceAll(returnValue, nextReplaceStrings[0], nextReplaceStrings[1]);
    }
    return returnValue;
  }

}
