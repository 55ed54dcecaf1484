/*
 * Marks the entry of an asynchronous Play request. On each tracked method start it hands the
 * call's target and arguments to the inherited handleMarkAndProcess. It also overrides
 * getAsyncPayload to pick the request header out of the argument list according to the list's
 * length. The method-end hook is switched off and left empty, so only the begin side does work.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PlayAsyncEntryMarkerInterceptor
  extends AAsyncEntryMarkerInterceptor
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.play.PlayAsyncEntryMarkerInterceptor");
  private static final String NAME = "com.fenvetra.PlayAsyncEntryMarkerInterceptor";
  private static final String DESCRIPTION = "play.PlayAsyncEntryMarkerInterceptor";
  /**
   * Taken from the enum ordinal at class load; the id changes if that enum's constants are
   * reordered.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.PlayAsyncEntryMarkerInterceptor.ordinal();
  
  @Inject
  public PlayAsyncEntryMarkerInterceptor(AsyncConfiguration configuration, AsyncPayloadContextMap map, AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager)
  {
    super(configuration, map, transactionUtil, threadLocalManager);
  }
  
  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] params, int transformationID)
  {
    // Params are available here because shouldPassParamsToOnMethodBegin returns true.
    handleMarkAndProcess(invokedObject, params);
    
    // No start data is kept, because shouldCallOnMethodEnd returns false.
    return null;
  }
  
  @Override
  public void onMethodEndTracked(Object startData, Object invokedObject, String className, String methodName, Object[] params, Throwable thrownException, Object retVal, int transformationID) {}
  
  public boolean shouldPassParamsToOnMethodBegin()
  {
    return true;
  }
  
  @Override
  public boolean shouldPassReturnValueToOnMethodEnd()
  {
    return false;
  }
  
  @Override
  public boolean shouldCallOnMethodEnd()
  {
    return false;
  }
  
  // The request header's position depends on the Play version's method signature
  @Override
  protected Object getAsyncPayload(Object invokedObject, Object[] params)
  {
    Object retVal = null;
    if ((params != null) && (params.length > 0)) {
      // The argument count selects the index: 7 arguments give params[2], 4 or 5 give params[1], 9
      // give params[8], and 11 give params[10], the last slot.
      switch (params.length)
      {
      case 7: 
        retVal = params[2];
        break;
      case 4: 
      case 5: 
        retVal = params[1];
        break;
      case 9: 
        retVal = params[8];
        break;
      case 11: 
        retVal = params[10];
        break;
      // Any other count, such as 6, only logs a warning and leaves retVal null.
      default: 
        logger.warn("Unhandled parameter length, check if the play version is supported");
      }
      // Reached for every non-empty params array, including the unhandled case, where it logs
      // null.
      logger.debugParams("Play Framework async payload requestHeader is {}", new Object[] { retVal });
    }
    return retVal;
  }
  
  @Override
  public String getName()
  {
    return "com.fenvetra.PlayAsyncEntryMarkerInterceptor";
  }
  
  public String getDescription()
  {
    return "play.PlayAsyncEntryMarkerInterceptor";
  }
  
  public int getInterceptorId()
  {
    return ID;
  }
}
