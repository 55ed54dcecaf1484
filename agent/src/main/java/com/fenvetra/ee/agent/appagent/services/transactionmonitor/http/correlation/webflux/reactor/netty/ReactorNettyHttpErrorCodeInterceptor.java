/*
 * An error-code interceptor for Reactor Netty responses that works out a status code from the
 * intercepted call and hands it to the base class, together with the injected URI extractor and
 * reporter. A throwable first argument counts as a server error. Otherwise the code is read
 * reflectively from the invoked object, with 200 as the fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

  private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyHttpErrorCodeInterceptor.ordinal();
  private static final String INTERCEPTOR = "ReactorNettyHttpErrorCodeInterceptor";
  private static final String NAME = "com.fenvetra.reactor.netty." + INTERCEPTOR;
  private static final String DESC = "diag.tx." + NAME;
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + INTERCEPTOR);

  @Inject
  public ReactorNettyHttpErrorCodeInterceptor(ReactorNettyURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
    super(uriExtractor, httpErrorCodeReporter);
  }

  @Override
  protected int getErrorCode(Object invokedObject, Object[] paramValues) {
    // A Throwable in the first argument slot means the call ended in failure, so 500 is reported
    // without looking at the response object. Null or empty arguments fall through to the
    // reflective read.
    if (paramValues != null && paramValues.length > 0 && paramValues[0] instanceof Throwable) {
      return 500;
    }
    // Calls status() on the invoked object by reflection, and then code() on that result.
    Object codeObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "status().code()");
    if (codeObj == null) {
      logger.debug("Unable to get Http Status code from response");
      // Without a readable status, the call is reported as 200, that is, as not an error.
      return 200;
    } else {
      // The cast unboxes, so the reflected value must be an Integer; any other type throws
      // ClassCastException.
      return (int) codeObj;
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESC;
  }

  public int getInterceptorId() {
    return ID;
  }

}
