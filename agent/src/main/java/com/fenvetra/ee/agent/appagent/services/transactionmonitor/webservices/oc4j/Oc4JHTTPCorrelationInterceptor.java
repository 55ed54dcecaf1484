/*
 * Adds correlation and trace context headers to an HTTPClient.HttpURLConnection by calling its
 * setRequestProperty(String, String) reflectively, and reports the connection's host, port and
 * path read from URLConnection.getURL. It overrides hooks of AHTTPCorrelationInterceptor and
 * supplies only the connection-specific parts, taking the scrubber through injection. The getURL
 * Method is looked up once when the class loads and is shared by every call; if the lookup fails,
 * host info is always null. Reflection failures are logged, not thrown, so a header problem does
 * not break the intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds correlation and trace context headers to HTTPClient.HttpURLConnection requests.
 */
@Singleton public class Oc4JHTTPCorrelationInterceptor extends AHTTPCorrelationInterceptor
{
  private static final int ID = FastInterceptorClassRegistry.Id.Oc4JHTTPCorrelationInterceptor.ordinal();
  private static final String NAME = "com.fenvetra.Oc4JHTTPCorrelationInterceptor";
  private static final String DESCRIPTION = "exit.http.Oc4JHttpCorrelation";

  private static final IADLogger logger =
    ADLoggerFactory.getLogger(NAME);

  /**
   * Static fields initialise in textual order, so logger must stay declared above this line:
   * getUrlMethod logs through it when the lookup fails.
   */
  private static final Method GET_URL_METHOD = getUrlMethod();
  
  /**
   * The parameter types select the two-String overload of setRequestProperty on the connection
   * object.
   */
  @SuppressWarnings("rawtypes")
  private static final Class[] STRING_STRING_CLASS_ARRAY = new Class[] { String.class, String.class };
  private static final String SET_REQUEST_PROPERTY = "setRequestProperty";

  @Inject
  public Oc4JHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber)
  {
    super(sensitiveDataScrubber);
  }
  
  @Override
  protected void propagateTransactionContext(Object invokedObject,
                                             String className,
                                             String methodName,
                                             Object[] paramValues,
                                             Throwable thrownException,
                                             Object invocation,
                                             ICurrentTransactionContext context,
                                             int transformationId)
  {
    Object httpUrlConnection = invokedObject;
    // With a context, the header comes from the context's current exit call. Without one, a
    // disabling header is still sent so that the receiving side gets an explicit value.
    String transactionHeader;
    if (context != null)
    {
      transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
    }
    else
    {
      // Disable transaction correlation.
      transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
    }
    
    try
    {
        // Sets the header named "singularityheader" on the connection, so it must run before the
        // request is sent.
        ReflectionUtility.invokeMethod(httpUrlConnection, SET_REQUEST_PROPERTY, STRING_STRING_CLASS_ARRAY, 
                                       new String[] { "singularityheader", transactionHeader });
        logger.debugParams("Added correlation header to {}", new Object[] { "HTTPClient.HttpURLConnection" });
    }
    catch (ReflectionException e)
    {
        // An exception that reports isCached() is not logged again, which keeps repeated failures
        // on the same connection class from flooding the log.
        if (!e.isCached())
        {
            logger.error("Error adding correlation header to HTTPClient.HttpURLConnection, env = " + invokedObject, e);
        }
    }
  }
  

  @Override
  protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext)
  {
    Object httpUrlConnection = invokedObject;

    // With no connection object there is nothing to set headers on.
    if (httpUrlConnection == null) {
      return;
    }
    try {
      String traceparentHeader = traceContext.getTraceparent();
      // Tracestate is sent only together with traceparent. A null traceparent sends neither
      // header, while a traceparent with a null tracestate sends only traceparent.
      if(traceparentHeader == null)
        return;

      ReflectionUtility.invokeMethod(httpUrlConnection, SET_REQUEST_PROPERTY, STRING_STRING_CLASS_ARRAY,
              new String[]{"traceparent", traceparentHeader});

      String tracestateHeader = traceContext.getTracestate();
      if(tracestateHeader == null)
        return;

      ReflectionUtility.invokeMethod(httpUrlConnection, SET_REQUEST_PROPERTY, STRING_STRING_CLASS_ARRAY,
              new String[]{"tracestate", tracestateHeader});
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Error adding trace context header to HTTPClient.HttpURLConnection, env = " + invokedObject, e);
      }
    }
  }



  @Override
  protected boolean isResponseTimeAndErrorReporter()
  {
    return true;
  }

  @Override
  protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues)
  {
    return localGetHostAndPortInfo(invokedObject);
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public String getDescription()
  {
    return DESCRIPTION;
  }

  /*
   * Reads the URL of the connection through URLConnection.getURL via reflection
   * and builds the host, port and path info from it.
   */
  private HTTPHost localGetHostAndPortInfo(Object httpUrlConnection)
  {

    // The lookup at class load failed, so no host info can be read.
    if (GET_URL_METHOD == null)
    {
      return null;
    }
    
    try
    {
    // The connection is called with no arguments. An object that is not a URLConnection makes
    // invoke throw, and that case is handled by the catch below.
    URL url = (URL) GET_URL_METHOD.invoke(httpUrlConnection, (Object[])null);

    if (logger.isDebugEnabled())
    {
      logger.debug("Figured out URL [" + url + "] for " + "HTTPClient.HttpURLConnection" + " object");
    }

    if (url == null)
    {
      return null;
    }

    HTTPHost hostInfo = HttpHostUtil.httpHostConstructor(url);
    
    return hostInfo;

    }
    catch (Exception e)
    {
      logger.error("Error reading URL host, port and path from HTTPClient.HttpURLConnection object", e);
      return null;
    }
  }
  
  public int getInterceptorId() {
    return ID;
  }

/**
 * Resolves the public no-argument URLConnection.getURL once, returning null when the method is not
 * found.
 */
private static final Method getUrlMethod()
{
  Method getUrl = null;
  try
  {
  getUrl = URLConnection.class.getMethod("getURL", (Class[])null);
  }
  catch (NoSuchMethodException e)
  {
    logger.error("Error getting reference to URLConnection.getURL method", e);
    
  }
  return getUrl;
}
}
