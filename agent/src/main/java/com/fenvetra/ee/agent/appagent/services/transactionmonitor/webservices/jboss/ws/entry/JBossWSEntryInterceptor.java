/*
 * Sets a JBoss WS entry marker on the current business transaction context when a tracked method
 * begins, and clears it when that method ends. Only the call that actually set the marker clears
 * it, so nested tracked calls leave it in place for the outermost one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jboss.ws.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

/**
 * Marks the current business transaction context while a JBoss WS entry call is in progress.
 */
public class JBossWSEntryInterceptor extends AFastTrackedMethodInterceptor {

   private static final int ID = FastInterceptorClassRegistry.Id.JBossWSEntryInterceptor.ordinal();

   private static final String NAME = "com.fenvetra.JBossWSEntryInterceptor";

   private static final String DESCRIPTION = "entry.webservice.jboss.ws.impl.Service";

   @Override
   public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
      if (!TransactionMonitoringService.getTransactionMonitor().getBTContext().isInJBossWSEntryMarker()) {
         TransactionMonitoringService.getTransactionMonitor().getBTContext().setJBossWSEntryMarker(true);
         // The non-null state returned here is what onMethodEndTracked checks. A nested call that
         // finds the marker already set returns null, so that call's end hook does not clear the
         // marker early.
         return true;
      }
      return null;
   }

   @Override
   public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
      // State is null only when the marker was already set at begin, so only the outermost call
      // resets it to false.
      if(state != null) {
         TransactionMonitoringService.getTransactionMonitor().getBTContext().setJBossWSEntryMarker(false);
      }
   }

   @Override
   public int getInterceptorId() {
      return ID;
   }

   @Override
   public String getName() {
      return NAME;
   }

   @Override
   public String getDescription() {
      return DESCRIPTION;
   }

}
