/*
 * Keeps the running stream sources in a map keyed by unique source id. Adding a config builds a
 * LogTail for the two tailing types, starts it, and registers it only if the start succeeds.
 * Removal stops the source and unregisters it only if the stop succeeds. Every tail shares one
 * single-thread scheduled pool. The polling interval lives in a static field, so a change reaches
 * running tails and later ones, across every manager instance.
 */
package com.fenvetra.ee.agent.appagent.stream;

import com.fenvetra.ee.agent.appagent.services.LogEventService;
import com.fenvetra.ee.agent.appagent.stream.source.FileSourceInfo;
import com.fenvetra.ee.agent.appagent.stream.source.StreamSource;
import com.fenvetra.ee.agent.appagent.stream.source.StreamSourceConfig;
import com.fenvetra.ee.agent.appagent.stream.source.StreamSourceType;
import com.fenvetra.ee.agent.appagent.stream.source.log.LogTail;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class StreamManager {

   private static final int MAX_THREADS = 1;
   private static final int MAX_WATCHERS = 1;
   private static final Boolean SUCCESS = true;
   private static final Boolean FAIL = false;
   /**
    * Static, so shared by all managers; it starts at the service default and
    * changeLogPollingInterval only accepts values at or above that default.
    */
   private static long logCheckIntervalInMillis = LogEventService.DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS;

   private final ConcurrentHashMap<String, StreamSource> streams = new ConcurrentHashMap<String, StreamSource>();
   private final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);
   /**
    * Handed to every LogTail created here; the pool has a single thread.
    */
   private final ScheduledExecutorService scheduledThreadPoolExecutor = Executors.newScheduledThreadPool(MAX_WATCHERS);

   public boolean addStream(final StreamSourceConfig sourceConfig) {

      // A null config, a null id or an id that is already registered fails before any source is
      // built or started.
      if (sourceConfig == null || sourceConfig.getUniqueSourceId() == null || streams.containsKey(sourceConfig.getUniqueSourceId())) {
         return FAIL;
      }

      return addNewStreamSource(sourceConfig);
   }

   public boolean removeStream(final String uniqueId) {
      // An unknown id returns false; a known id stays registered if its stop fails.
      if (streams.containsKey(uniqueId)) {
         return stopStream(uniqueId);
      }

      return FAIL;
   }

   public void clearAllStreams() {

      // ConcurrentHashMap key iteration tolerates removal during the loop; a stream whose stop
      // fails stays in the map and the loop moves on.
      for (String uid : streams.keySet()) {
         if (stopStream(uid)) {
            continue;
         }
      }
   }

   public boolean isStreamRegistered(final String uniqueId) {

      if (uniqueId != null) {
         StreamSource source = streams.get(uniqueId);
         if (source != null) {
            return true;
         }
      }

      return false;
   }
   
   public void changeLogPollingInterval(final long timeInMillis) {
       // A smaller value is ignored: neither the stored interval nor any running tail changes.
       if (timeInMillis >= LogEventService.DEFAULT_LOGBASED_VISIBILITY_LOGCHECK_INTERVAL_IN_MILLIS) {
           logCheckIntervalInMillis = timeInMillis;
           
           Collection<StreamSource> activeStreams = streams.values();
           for (StreamSource source : activeStreams) {
               // Only LogTail sources poll; each one decides through
               // resetPollingFrequencyIfRequired whether the new interval changes anything.
               if (source instanceof LogTail) {
                   ((LogTail)source).resetPollingFrequencyIfRequired(logCheckIntervalInMillis);
               }
               
           }
       }
   }

   private boolean stopStream(final String uniqueId) {
      boolean stopstatus = FAIL;

      if (uniqueId != null) {
         StreamSource source = streams.get(uniqueId);
         if (source != null) {
            stopstatus = source.stop();

            // Unregistering only after a successful stop keeps a still-running source reachable,
            // so a later remove or clear can retry it.
            if (stopstatus == SUCCESS) {
               streams.remove(uniqueId);
            }
         }
      }

      return stopstatus;
   }

   private boolean addNewStreamSource(final StreamSourceConfig sourceConfig) {
      StreamSource source = null;
      boolean startstatus = FAIL;

      // Only the two tailing types produce a source; any other type leaves source null and the
      // method returns false. The info must then be a FileSourceInfo for the cast to hold.
      if (sourceConfig.getType() == StreamSourceType.TAILINGLOGFILE || sourceConfig.getType() == StreamSourceType.TAILROTATINGLOGFILE) {
         source = new LogTail(sourceConfig.getUniqueSourceId(), (FileSourceInfo) sourceConfig.getInfo(), sourceConfig.getEventGenerator(), scheduledThreadPoolExecutor, logCheckIntervalInMillis);
      }

      if (source != null) {
         startstatus = source.start();
         // Registration follows the start, so a source that failed to start is never in the map.
         if (startstatus == SUCCESS) {
            streams.put(sourceConfig.getUniqueSourceId(), source);
         }
      }

      return startstatus;
   }

}
