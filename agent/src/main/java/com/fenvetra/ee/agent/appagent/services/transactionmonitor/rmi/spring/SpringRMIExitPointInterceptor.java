/*
 * Acts as an RMI exit-point interceptor for Spring's RMI client. It takes the call name from the
 * Method that it gets reflectively from the first argument's getMethod. It finds the server by
 * parsing the invoked object's getServiceUrl string with a stub URL handler. When these lookups
 * fail, it falls back to placeholder values: "Bean and method name unavailable" for the name, and
 * host "unknown-host", an empty port and protocol "rmi" for the server. The interceptor is not a
 * transaction correlator, and both of its propagation methods do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class SpringRMIExitPointInterceptor extends ARMIExitPointInterceptor {

  private static final String NAME = "com.fenvetra.SpringRMIExitPointInterceptor";

  private static final String DESCRIPTION = "exit.spring.RMI";

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringRMIExitPointInterceptor");

  /**
   * This flag is read once at class initialization. Later changes to the log level do not turn
   * these debug messages on or off.
   */
  private static final boolean isDebug = logger.isDebugEnabled();

  public SpringRMIExitPointInterceptor() {
  }

  public SpringRMIExitPointInterceptor(AFTEPConstructorArgs constructorArgs) {
    super(constructorArgs);
  }

  @Override
  protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env) {
    Object[] params = env.getParamValues();
    if (params != null && params.length > 0) {
      Object methodInvocation = params[0];
      if (methodInvocation != null) {
        try {
          // The value is cast to Method. A null result makes the next line throw
          // NullPointerException, which is not caught here. For example, place on OrderService
          // gives "OrderService.place".
          Method method = (Method) ReflectionUtility.invokeSimpleGetter(methodInvocation, "getMethod");
          StringBuffer sb = new StringBuffer(method.getDeclaringClass().getSimpleName());
          sb.append('.').append(method.getName());
          if (isDebug) {
            logger.debug("Spring RMI call to " + sb + " detected");
          }
          return sb.toString();
        } catch (ReflectionException e) {
          if (!e.isCached()) {
            logger.warn("Error figuring out invoked bean and method name of outgoing Spring RMI call", e);
          }
          return "Bean and method name unavailable";
        }
      }
    }
    // This placeholder is also returned when the arguments are null or empty, or when the first
    // argument is null.
    return "Bean and method name unavailable";
  }

  @Override
  protected RMIServerInfo resolveServer(MethodExecutionEnvironment env) {
    Object rmiClientInterceptor = env.getInvokedObject();
    if (rmiClientInterceptor != null) {
      try {
        String urlString = (String) ReflectionUtility.invokeSimpleGetter(rmiClientInterceptor, "getServiceUrl");
        // parse with a dummy handler so no registered handler for the protocol is needed
        URL url = new URL(null, urlString, new DummyURLStreamHandler());
        if (isDebug) {
          logger.debug("Outgoing Spring RMI call to " + url + " detected");
        }
        return new RMIServerInfo(url.getHost(), Integer.toString(url.getPort()), url.getProtocol());
      } catch (ReflectionException e) {
        if (!e.isCached()) {
          logger.warn("Error resolving Spring RMI server info", e);
        }
      } catch (MalformedURLException e) {
        logger.warn("Error resolving Spring RMI server info", e);
      }
    }
    // This placeholder is returned when the invoked object is null, or when the URL cannot be read
    // or parsed.
    return new RMIServerInfo("unknown-host", "", "rmi");
  }

  @Override
  protected boolean isTransactionCorrelator() {
    // This interceptor does not correlate transactions, so both propagation methods below are left
    // as no-ops.
    return false;
  }

  @Override
  protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
    // do nothing
  }

  @Override
  protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
    // do nothing
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  /**
   * This handler is used only so that URL can parse the service URL string. It can never open a
   * connection, because openConnection always throws UnsupportedOperationException.
   */
  private static class DummyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      throw new UnsupportedOperationException();
    }
  }
}
