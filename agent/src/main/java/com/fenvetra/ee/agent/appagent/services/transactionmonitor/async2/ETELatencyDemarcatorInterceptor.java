package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

import java.util.Set;

/**
 * Captures ETE latency marker.  Ends the end-to-end latency segment when a demarcation method returns.
 */
public class ETELatencyDemarcatorInterceptor
  extends AFastTrackedMethodInterceptor
{  
  private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.ETELatencyDemarcatorInterceptor");
  
  private static final String NAME = "com.fenvetra.ETELatencyDemarcatorInterceptor";
  private static final String DESC = "async.handoff.ETELatencyDemarcatorInterceptor";
  
  private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
  
  /**
   * Returns the transaction context as state only when the current business transaction has a
   * demarcation config, so the end callback does work only in that case.
   */
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    if(logger.isDebugEnabled()) {
      logger.debug("ETELatencyDemarcatorInterceptor.onMethodBeginTracked");      
    }
    
    // Get the TiCtx from the current transaction context; exit the method if there is no transaction in progress
    TransactionIdentificationContext	tiContext = getTransactionIdentificationContextForCurrentThread();
    // Not inside a transaction, so there is nothing to demarcate and the end callback receives
    // null.
    if (tiContext == null) {
      return null;
    }
    
    Object returnState = null;
    
    // First try to set the appropriate config set if there is none
    if(tiContext.getAsyncTransactionConfigs() == null) {
      ETELatencyCorrelationDelegator asyncCorrelationDelegator = TransactionMonitoringService.getEteLatencyCorrelationDelegator();
      // With no delegator the configs stay null, and the check below decides whether to return
      // state.
      if(asyncCorrelationDelegator != null) {
        long btid = tiContext.getBtID();
        Set<AsyncTransactionConfig> setOfAsyncConfigs = asyncCorrelationDelegator.getAsyncTransactionConfigsForBT(btid);       
        tiContext.setAsyncTransactionConfigs(setOfAsyncConfigs);
      }      
    }
    
    // Look for any demarcation configs; if we find them, we will return the TItcx as the state object to propagate to the method end
    if(tiContext.isETELatencyDemarcatorConfigPresent()) {
      returnState = tiContext;
    }    
    
    return returnState;
  }
  
  /**
   * Retrieves the TransactionIdentificationContext from the current transaction context for a specific thread.
   * @return A TransactionIdentificationContext, or null if one is undefined or cannot be retrieved for the current thread
   */
  private TransactionIdentificationContext getTransactionIdentificationContextForCurrentThread()
  {
    // Default return value if some variable upstream is null
    TransactionIdentificationContext	returnObject = null;
    
    // Get the current transaction context
    ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
      
    // If we have a transaction in progress for the current thread
    if(ctc != null) {
      // Get the Transaction Identification Context
      returnObject = ctc.getTransactionIdentificationContext();
    }
    
    return returnObject;
  }
  
  /**
   * Finds the first demarcation config matching this call, ends the end-to-end latency segment and
   * reports its metrics.
   */
  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    if(logger.isDebugEnabled()) {
      logger.debug("ETELatencyDemarcatorInterceptor.onMethodEndTracked");      
    }
    
    // If the state is a TransactionIdentificationContext, the method begin found a demarcation config
    // for the current transaction
    if(state instanceof TransactionIdentificationContext) {
      TransactionIdentificationContext tiContext = (TransactionIdentificationContext) state;

      // Get all the configs present for this BT - no loop if none are configured
      Set<AsyncTransactionConfig> asyncTransactionConfigs = tiContext.getAsyncTransactionConfigs();
      
      // The set is assumed non-null here because begin only returns the context after finding a
      // demarcation config in it.
      for(AsyncTransactionConfig nextConfig : asyncTransactionConfigs) {
        if(nextConfig.getConfigType() == AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION) {
          POJOMethodDefinition pojoMethodDefinition = nextConfig.getMethodDefinition();          
          // Matching also takes the thrown exception and return value, so one method can match or
          // fail depending on how it completed.
          if(InstrumentationPointUtil.matchMethod(pojoMethodDefinition, invokedObject, className, methodName, paramValues, thrownException, returnValue)) {
            
            // End the end-to-end latency segment
            AsyncMetricReporter asyncMetricReporter = txMonitor.getAsyncMetricReporter();
            // Returns whether a segment was actually ended; metrics are reported either way, using
            // this flag.
            boolean segmentEnded = asyncMetricReporter.endE2eLatencySegment(tiContext, true);
            
            if(segmentEnded) {                        
              ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
              // The current transaction can be gone by method end, so it is checked again before
              // logging.
              if(ctc != null) {
                logger.debugParams("End-to-end latency metric updated for transaction: {} config used: {}", new Object[]{ctc.getTransaction().getDisplayName(), nextConfig});
              }
            }
            
            // Report the ETE latency segment metrics
            asyncMetricReporter.reportEteLatencySegmentMetrics(tiContext, segmentEnded);            
            
            // We already found a matching config, no need to check the other configs
            return;
          }
        }
      }      
    }
  }

  public int getInterceptorId() {    
    return FastInterceptorClassRegistry.getETELatencyDemarcatorInterceptorId();
  }

  @Override
  public String getName() {    
    return NAME;
  }

  public String getDescription() {    
    return DESC;
  }

  /**
   * Parameters, return value and the end callback are all needed because matchMethod may compare
   * them.
   */
  public boolean shouldPassParamsToOnMethodBegin() {   
    return true;
  }

  @Override
  public boolean shouldCallOnMethodEnd() {    
    return true;
  }

  public boolean shouldPassReturnValueToOnMethodEnd() {  
    return true;
  }
}
