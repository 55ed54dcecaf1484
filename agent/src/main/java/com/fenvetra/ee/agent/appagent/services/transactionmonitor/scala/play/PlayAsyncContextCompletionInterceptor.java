/*
 * Intercepts the completion of a Play HTTP response and, through getPayload, picks which argument
 * of the intercepted call identifies the async payload. The rest of the completion handling is
 * inherited from the base class, which receives the four injected services unchanged through its
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayAsyncContextCompletionInterceptor
  extends AAsyncContextCustomHttpCompletionInterceptor
{
  private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.PlayAsyncContextCompletionInterceptor");
  /**
   * Fixed at class load from the enum's ordinal, so reordering that enum changes the id this
   * interceptor reports.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.PlayAsyncContextCompletionInterceptor.ordinal();
  private static final String NAME = "com.fenvetra.PlayAsyncContextCompletionInterceptor";
  private static final String DESCRIPTION = "async2.PlayAsyncContextCompletionInterceptor";
  
  @Inject
  public PlayAsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil util, NettyHttpResponseReflector nettyReflector, ThreadLocalManager threadLocalManager)
  {
    super(asyncPayloadContextMap, util, nettyReflector, threadLocalManager);
  }
  
  public int getInterceptorId()
  {
    return ID;
  }
  
  @Override
  public String getName()
  {
    return "com.fenvetra.PlayAsyncContextCompletionInterceptor";
  }
  
  public String getDescription()
  {
    return "async2.PlayAsyncContextCompletionInterceptor";
  }
  
  @Override
  protected Object getPayload(Object invokedObject, Object[] params)
  {
    // With no target object there is nothing to match on, so null is returned before params are
    // read.
    if (invokedObject == null) {
      return null;
    }
    Object retVal = null;
    if ((params != null) && 0 < params.length) {
      // NettyModelConversion carries the payload in its second argument
      if ("play.core.server.netty.NettyModelConversion".equals(ReflectionUtility.getClassName(invokedObject))) {
        // Only this exact class name, compared as a full string, selects the second argument; a
        // subclass or any other class falls through to the first.
        retVal = params[1];
      } else {
        retVal = params[0];
      }
    }
    // Logged even when null, so a missed payload can be seen at debug level.
    this.logger.debugParams("Payload is {}", new Object[] { retVal });
    return retVal;
  }
}
