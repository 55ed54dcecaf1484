/*
 * Tracks which transaction ids have automatic injection enabled and which are still learning. The
 * enabled set is rebuilt in a staged pass: startReconfigure, then reconfigureTransaction per id,
 * then finishReconfigure, which swaps the staged ids into the live set. finishLearning reports
 * not-enabled ids to the transaction registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.HashMap;
import java.util.Map;

public class InjectionTracker {

   private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMAutoEnable");

   private ADConcurrentHashMap<Long, String> injectionEnabledList = new ADConcurrentHashMap<Long, String>();

   /** Used to track running TXIDs that are now learning */
   private ADConcurrentHashMap<Long, String> automaticInstrumentationLearning = new ADConcurrentHashMap<Long, String>();

   /**
    * Staging map, non-null only between startReconfigure and finishReconfigure; it is a plain
    * HashMap with no locking.
    */
   private Map<Long, String> localList = null;

   public void reconfigureTransaction(Long transactionId, boolean isEnabled) {
      if (localList == null) {
         throw new IllegalStateException("Call startReconfigure first");
      }
      // Compares against the live set, not the staging map, so the log shows the change since the
      // last completed pass.
      final boolean wasEnabled = isEnabledForTransaction(transactionId);
      if (isEnabled != wasEnabled) {
         logger.info("EUM Auto Enable for [" + transactionId + "] changed from [" + wasEnabled + "] to [" + isEnabled + "]");
      }
      // Disabled ids are just left out; finishReconfigure drops any id not re-added.
      if (isEnabled) {
         localList.put(transactionId, "");
      }
   }

   public boolean isEnabledForTransaction(long transactionId) {
      return injectionEnabledList.containsKey(transactionId);
   }

   public void finishReconfigure() {
      if (localList == null) {
         throw new IllegalStateException("Call startReconfigure first");
      }
      // Between clear and putAll the live set is briefly empty, so concurrent
      // isEnabledForTransaction calls may return false.
      injectionEnabledList.clear();
      injectionEnabledList.putAll(localList);
      localList = null;
   }

   public void startReconfigure() {
      localList = new HashMap<Long, String>();
   }

   /**
    * Has a side effect: the first call for a positive, not-enabled id registers it as learning and
    * returns true.
    */
   private boolean isLearning(long transactionId) {
      if (transactionId <= 0) {
         return false;
      }
      if (isEnabledForTransaction(transactionId)) {
         return false;// Learning complete
      }
      if (automaticInstrumentationLearning.containsKey(transactionId)) {
         return true; // Still learning
      }
      automaticInstrumentationLearning.put(transactionId, "");// Start learning
      return true;
   }

   public void finishLearning(long transactionId) {
      // Because isLearning registers unknown ids, even an id never seen before is reported,
      // provided it is positive and not enabled.
      if (isLearning(transactionId)) {
         automaticInstrumentationLearning.remove(transactionId);
         if (!isEnabledForTransaction(transactionId)) {
            TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry().reportEUMCanEnabled(transactionId);
         }
      }
   }

}
