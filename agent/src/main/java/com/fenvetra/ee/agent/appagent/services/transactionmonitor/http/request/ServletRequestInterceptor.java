/*
 * Names a business transaction when a tracked call on a servlet request ends, since by then the
 * application has read the request's parameters. Each method end first runs deferred transient and
 * live-mode identification. Each of those has its own catch, so a failure there cannot stop the
 * main naming step. Then, when the tracked object is the current request context's own request, it
 * marks parameters as loaded and, if the context still asks for a name, runs the superclass
 * identification once and clears that request. getNameForIdentifiedTransaction resolves servlet
 * rules through a matcher held by each interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionIdentificationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

public class ServletRequestInterceptor extends ATransactionIdentificationInterceptor
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletRequestInterceptor");
  /**
   * The id is this entry's ordinal in the registry enum, so reordering that enum's constants
   * changes the value returned by getInterceptorId.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.ServleRequestInterceptor.ordinal();
  private final static String NAME = "com.fenvetra.ServletRequestInterceptor";
  private static final String DESCRIPTION = "entry.ServletRequestInterceptor";
  
  /**
   * Built once per interceptor instance, from the monitor returned when the instance is
   * constructed.
   */
  private final ServletMatcher servletMatcher = new ServletMatcher(TransactionMonitoringService.getTransactionMonitor());

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
  {
    if (logger.isDebugEnabled())
    logger.debug("onMethodEndTracked called for invokedObject = " + invokedObject.toString() + ".  className = " + className + ". methodName = " + methodName);

    // Transient identification runs before live mode, and both run before the current request
    // context is examined.
    safeIdentifyTransientBT(invokedObject, className, methodName, paramValues, returnValue, transformationId);
    safeIdentifyLiveModeBT(invokedObject, className, methodName, paramValues, returnValue, transformationId);
    
    ICurrentRequestContext crc = TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext();
    if (crc != null)
    {
      if (logger.isDebugEnabled()){
        logger.debug("found CRC = " + crc.toString());
      }
      ServletRequest request = crc.getServletRequest();
      if (request != null )
      {
        // Identity comparison: only the exact request object held by the context matches, not
        // another object that is merely equal to it.
        if (request.getRequest() == invokedObject) {
          // The loaded flag is set on every matching call, even when no name is needed any more.
          request.setAppHasLoadedParameters(true);

          if (crc.isServletRequestCallMustNameTransaction()){

            if (logger.isDebugEnabled())
              logger.debug("onMethodEndTracked needs to identify transaction");

            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
            // The flag is cleared only after the superclass returns normally, so only the first
            // matching call names the transaction; later calls just mark parameters loaded.
            crc.setServletRequestCallMustNameTransaction(false);
          }
        }
      }
    }
  }
  
  /**
   * Completes a transient BT identification that was deferred until the application touched the
   * request. It acts only when the BT context holds a pending request, is set up for transient
   * identification and the tracked object is that request.
   */
  private void safeIdentifyTransientBT(
      Object invokedObject,
      String className,
      String methodName,
      Object[] paramValues,
      Object returnValue,
      int transformationId)
	{
	  try {
	    IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
	  	ServletRequest servletRequest = btContext.getServletRequestForDeferredTransientBTIdentification();
	  	if( (null != servletRequest) && (btContext.isSetupForTransientBTIdentification()) ) {
	        if (servletRequest.getRequest() == invokedObject) {
	          servletRequest.setAppHasLoadedParameters(true);

	          if (btContext.isServletRequestCallMustNameTransientBT()){
	            identifyTransientBT(btContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, false);
	            // Cleared after identifying, so a second call on the same request does not name
	            // the transient BT again.
	            btContext.setServletRequestCallMustNameTransientBT(false);
	          }
	        }
	  	}
				
	  } catch(Exception e) {
	    logger.warn("Could not safe identify Transient BT", e);
	  }
	}

  /**
   * Mirrors safeIdentifyTransientBT, using the BT context's live-mode request, setup check and
   * naming flag instead.
   */
  private void safeIdentifyLiveModeBT(
      Object invokedObject,
      String className,
      String methodName,
      Object[] paramValues,
      Object returnValue,
      int transformationId)
  {
    try {
      IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
      ServletRequest servletRequest = btContext.getServletRequestForDeferredLiveModeBTIdentification();
      if( (null != servletRequest) && (btContext.isSetupForLiveModeBTIdentification()) ) {
          if (servletRequest.getRequest() == invokedObject) {
            servletRequest.setAppHasLoadedParameters(true);

            if (btContext.isServletRequestCallMustNameLiveModeBT()){
              identifyLiveModeBT(btContext, invokedObject, className, methodName, paramValues, returnValue, transformationId, false);
              // Cleared after identifying, so the live-mode BT is named at most once per pending
              // request.
              btContext.setServletRequestCallMustNameLiveModeBT(false);
            }
          }
      }

    } catch(Exception e) {
      logger.warn("Could not safe identify Transient BT", e);
    }
  }

  /**
   * Yields null unless the entry point is "SERVLET", the rule is a ServletMatchRule and the
   * payload is a ServletRequest. entryPointType must be non-null, since equals is called on it.
   */
  protected String getNameForIdentifiedTransaction(Object invokedObject, String className, String envMethName, Object[] paramValues,
                                                   Object returnValue, int transformationId, String entryPointType, 
                                                   IMatchPointRule matchPointRule, String initialName, boolean begin, IMatchPointPayload matchPointPayload)
  {
    String returnName = null;
    if ( (entryPointType.equals("SERVLET")) &&
         (matchPointRule instanceof ServletMatchRule) && 
         (matchPointPayload instanceof ServletRequest) 
        )
    {
      ServletRequest request = (ServletRequest) matchPointPayload;
      if (null != matchPointPayload)
        returnName = servletMatcher.getNameForMatchingPayload(request, matchPointRule, initialName, null);
    }
    if (logger.isDebugEnabled())
    logger.debug("getNameForIdentifiedTransaction has identified transaction: "+returnName);

    return returnName;
  }

  /**
   * Naming happens only at method end, after the application has had the chance to load
   * parameters.
   */
  protected boolean identifyOnMethodBegin()
  {
    return false;
  }

  protected boolean identifyOnMethodEnd() 
  {
    return true;
  }

  /**
   * Returning false declares that this interceptor does not need the intercepted call's arguments.
   */
  protected boolean needsMethodParams()
  {
    return false;
  }

  public int getInterceptorId()
  {
    return ID;
  }

  public String getName()
  {
    return NAME;
  }

  public String getDescription()
  {
    return DESCRIPTION;
  }

  /**
   * Always true, to request that onMethodEndTracked be called for this interceptor.
   */
  public boolean shouldCallOnMethodEnd()
  {
    return true;
  }
}
