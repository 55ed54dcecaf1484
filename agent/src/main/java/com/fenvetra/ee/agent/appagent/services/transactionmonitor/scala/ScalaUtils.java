/*
 * Keeps shared state for correlating Akka messages across threads and remote hops. A bounded
 * identity map links message objects to correlation headers: trackObject stores a header, and
 * lookupMappedCorrelationFor or stashMappedCorrelationFor reads it back or removes it. Per-thread
 * stashes carry a mapped header, an incoming correlation header and an incoming metrics payload
 * from the point where they are found to a later call on the same thread. Each stash getter
 * removes what it returns, so every stashed value is read at most once. The Akka version is found
 * by probing the class loader once per thread, and the result is cached for that thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaMetricPayload;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Key mapping utilities including class name constants for lisibility.
 *
 */
public class ScalaUtils {

   // Class names for Akka versions
   private static final String CLASS_IN_22X_AND_NOT_IN_PRIOR = "akka.remote.WireFormats";
   /**
    * Used as marker classes: identifyAkkaVersion tries to load each one, and the first that loads
    * decides the version.
    */
   private static final String CLASS_IN_24X_AND_NOT_IN_PRIOR = "akka.protobuf.WireFormat";
   private static final String CLASS_IN_21X_AND_NOT_IN_LATER = "akka.remote.RemoteProtocol$MetadataEntryProtocol";

   /**
    * UNSET means this thread has not probed yet. The other values are probe results, and
    * UNIDENTIFIED is cached like the others so a failed probe is not repeated.
    */
   protected enum AKKA_VERSION { UNSET, UNIDENTIFIED, ATMOST_21X, ATLEAST_22X, ATLEAST_24X }
   /**
    * Fully qualified class names are filled once in the static block below. Names ending in $ are
    * the runtime classes of Scala singleton objects.
    */
   static final Set<String> IGNORED = new HashSet<String>();
   static final Set<String> SYS_MSGS = new HashSet<String>();

   static {
      IGNORED.add("akka.remote.RemoteWatcher$ReapUnreachableTick$");
      IGNORED.add("akka.remote.RemoteWatcher$HeartbeatTick$");
      IGNORED.add("akka.event.Logging$Error");
      IGNORED.add("akka.event.Logging$Info");
      IGNORED.add("akka.event.Logging$Debug");
      IGNORED.add("akka.actor.Status$Failure");
      IGNORED.add("akka.remote.transport.ActorTransportAdapter$AssociateUnderlying");
      IGNORED.add("akka.actor.FSM$Timer");
      IGNORED.add("akka.actor.Terminated");
      IGNORED.add("akka.remote.transport.AssociationHandle$InboundPayload");
      IGNORED.add("akka.remote.transport.AssociationHandle$Disassociated");
      IGNORED.add("akka.remote.transport.ActorTransportAdapter$DisassociateUnderlying");
      IGNORED.add("akka.actor.SystemGuardian$RegisterTerminationHook$");
      IGNORED.add("akka.remote.transport.ActorTransportAdapter$ListenUnderlying");
      IGNORED.add("akka.remote.transport.ActorTransportAdapter$ListenerRegistered");
      IGNORED.add("akka.remote.transport.Transport$InboundAssociation");
      IGNORED.add("akka.remote.transport.ProtocolStateActor$HandleListenerRegistered");
      IGNORED.add("akka.remote.ReliableDeliverySupervisor$GotUid");
      IGNORED.add("akka.dispatch.NullMessage$");
      IGNORED.add("akka.remote.Ack");
      IGNORED.add("akka.remote.EndpointWriter$StopReading");
      IGNORED.add("akka.remote.transport.netty.TcpAssociationHandle");
      IGNORED.add("akka.remote.EndpointManager$ListensResult");
      IGNORED.add("akka.remote.EndpointWriter$StoppedReading");
      IGNORED.add("akka.actor.SelectChildName");
      IGNORED.add("akka.remote.Remoting$RegisterTransportActor");
      IGNORED.add("akka.remote.transport.AkkaProtocolHandle");
      IGNORED.add("akka.remote.EndpointWriter$OutboundAck");
      IGNORED.add("akka.actor.ActorIdentity");
      IGNORED.add("akka.remote.RemoteActorRefProvider$Internals");
      IGNORED.add("akka.event.Logging$InitializeLogger");
      IGNORED.add("akka.remote.EndpointManager$StartupFinished$");
      IGNORED.add("akka.remote.EndpointWriter$TakeOver");
      IGNORED.add("akka.remote.EndpointManager$Listen");
      IGNORED.add("akka.actor.Identify");

      SYS_MSGS.add("akka.dispatch.sysmsg.SystemMessage");
      SYS_MSGS.add("akka.actor.PossiblyHarmful");
   }

   /* Bounded identity map from tracked objects to their correlation headers.
    */
   private static AdaptableConcurrentHashMap<Object, String> MESSAGE_MAPPINGS = new BoundedConcurrentReferenceHashMapBuilder()
           .withOptions(EnumSet.of(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS))
           .withUpperLimit(2000)
           .withServiceName("TransactionMonitoringService")
           .withPropertyName("Scala-akka-actor-queue-limit")
           .build();
   /**
    * The cache is per thread rather than global, so each thread probes once. The class loader
    * passed on a thread's first call decides the result for all later calls on that thread.
    */
   private final static ThreadLocal<AKKA_VERSION> VERSION_HINT = new ThreadLocal<AKKA_VERSION>() {
      @Override
      protected AKKA_VERSION initialValue() {
         return AKKA_VERSION.UNSET;
      }
   };

   // Thread-local coordination helpers
   static final Object MAPPED_STASH_KEY = new Object();
   /**
    * Distinct sentinel objects let the mapped header and the incoming header share one per-thread
    * HashMap without overwriting each other.
    */
   static final Object INCOMING_CORRELATION_KEY = new Object();
   /**
    * The map is created lazily on a thread's first get, so every thread has its own stash.
    */
   private static final ThreadLocal<Map<Object, String>> HEADER_STASH = new ThreadLocal<Map<Object, String>>() {
      @Override
      protected Map<Object, String> initialValue() {
         return new HashMap<Object, String>();
      }
   };
   /**
    * Starts as null, so a read before any stash on this thread returns null.
    */
   private static final ThreadLocal<AkkaMetricPayload> METRICS_STASH = new ThreadLocal<AkkaMetricPayload>() {
      @Override
      protected AkkaMetricPayload initialValue() {
         return null;
      }
   };

   private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.ScalaUtils");

   /**
    * @return the Akka version detected for this thread, probing the class loader on first use.
    */
   static AKKA_VERSION identifyAkkaVersion(final ClassLoader cl) {
      AKKA_VERSION versionHint = VERSION_HINT.get();
      if (versionHint == AKKA_VERSION.UNSET) {
         try {
            // Probes run newest first, 2.4 then 2.2 then 2.1. Because the first marker that loads
            // wins, a runtime that has both the 2.4 and 2.2 markers is reported as ATLEAST_24X.
            // Passing true also runs the loaded class's static initializer.
            Class.forName(CLASS_IN_24X_AND_NOT_IN_PRIOR, true, cl);
            versionHint = AKKA_VERSION.ATLEAST_24X;
            VERSION_HINT.set(versionHint);
            logger.debug("Identified Akka version: 2.4.x or later.");

         } catch (ClassNotFoundException cnf) {
            // Not 2.4.x or later
            try {
               Class.forName(CLASS_IN_22X_AND_NOT_IN_PRIOR, true, cl);
               versionHint = AKKA_VERSION.ATLEAST_22X;
               VERSION_HINT.set(versionHint);
               logger.debug("Identified Akka version: 2.2.x or later.");

            } catch (ClassNotFoundException cnf2) {
               // Not 2.2.x or later
               try {
                  Class.forName(CLASS_IN_21X_AND_NOT_IN_LATER, true, cl);
                  versionHint = AKKA_VERSION.ATMOST_21X;
                  VERSION_HINT.set(versionHint);
                  logger.debug("Identified Akka version: 2.1.x or prior.");

               } catch (ClassNotFoundException cnf3) {
                  // No marker class was found. The result is cached, so later calls on this thread
                  // return UNIDENTIFIED without probing again.
                  versionHint = AKKA_VERSION.UNIDENTIFIED;
                  VERSION_HINT.set(versionHint);
                  logger.debug("Cannot identify Akka version, no Akka remote "
                                    + "actor correlation can be done.");

               } catch (Exception e) {
                  versionHint = AKKA_VERSION.UNIDENTIFIED;
                  VERSION_HINT.set(versionHint);
                  logger.error("Error trying to identify Akka version: " + e);
                  logger.debug(e);
               }

            } catch (Exception e2) {
               versionHint = AKKA_VERSION.UNIDENTIFIED;
               VERSION_HINT.set(versionHint);
               logger.error("Error trying to identify Akka version: " + e2);
               logger.debug(e2);
            }
         } catch (Exception e3) {
            versionHint = AKKA_VERSION.UNIDENTIFIED;
            VERSION_HINT.set(versionHint);
            logger.error("Error trying to identify Akka version: " + e3);
            logger.debug(e3);
         }
      }

      return versionHint;
   }

   /*
    * API
    */
   public static void trackObject(Object key, ICurrentTransactionContext ctc) {
      // generateCorrelationHeader returns null when the context cannot correlate. In that case
      // nothing is stored, so the map never holds null headers.
      final String header = generateCorrelationHeader(ctc);
      if (header != null) {
         // The map uses identity comparisons, so two equal but distinct message objects get
         // separate entries. Its size is capped at 2000 by the builder above.
         MESSAGE_MAPPINGS.put(key, header);
      }
   }

   public static void trackObject(Object key, String header) {
      if (header != null) {
         MESSAGE_MAPPINGS.put(key, header);
      }
   }

   public static void stashMappedCorrelationFor(Object key) {
      final Map<Object, String> stash = HEADER_STASH.get();
      // Moves the header from the shared map into this thread's stash. If the key was not tracked,
      // remove returns null and that null overwrites any header stashed earlier.
      stash.put(MAPPED_STASH_KEY, MESSAGE_MAPPINGS.remove(key));
   }

   public static String lookupMappedCorrelationFor(Object key, boolean consumePayload) {
      // true hands the header out once by removing it. false leaves it in place for later lookups
      // of the same object.
      if (consumePayload) {
         return MESSAGE_MAPPINGS.remove(key);
      } else {
         return MESSAGE_MAPPINGS.get(key);
      }
   }

   public static String getStashedMappedHeader() {
      final Map<Object, String> stash = HEADER_STASH.get();
      // Removing ensures a stashed header is returned only once. The result is null when nothing
      // was stashed or when null was stashed.
      return stash.remove(MAPPED_STASH_KEY);
   }

   static void stashIncomingMetricsPostDeserialization(AkkaMetricPayload metrics) {
      // Replaces any payload stashed on this thread that was not yet read.
      METRICS_STASH.set(metrics);
   }

   static AkkaMetricPayload getStashedIncomingMetricsPostDeserialization() {
      final AkkaMetricPayload akkaMetricPayload = METRICS_STASH.get();
      // Clearing the thread-local means the next get falls back to initialValue and returns null
      // until something is stashed again.
      METRICS_STASH.remove();
      return akkaMetricPayload;
   }

   static void stashHeaderForIncomingCorrelation(final String header) {
      // Overwrites any earlier incoming header on this thread that was not yet read.
      HEADER_STASH.get().put(INCOMING_CORRELATION_KEY, header);
   }

   static String getStashedIncomingCorrelationHeader() {
      return HEADER_STASH.get().remove(INCOMING_CORRELATION_KEY);
   }

   /**
    * Returns null unless every check passes: the context is non-null, its transaction exists and
    * is registered, a current exit call exists, and that exit call has a non-null component ID.
    * Only then is the header built by TransactionCorrelator. The debug flag is read once so log
    * strings are built only when debug logging is on.
    */
   static String generateCorrelationHeader(ICurrentTransactionContext ctc) {
      String correlationHeader = null;
      final boolean debug = logger.isDebugEnabled();

      if (ctc == null) {
         if (debug) {
            logger.debug("Will not correlate downstream, null CTC");
         }

      } else {
         AgentBusinessTransaction xactn = ctc.getTransaction();
         if (xactn == null) {
            if (debug) {
               logger.debug("Will not correlate downstream, no transaction");
            }

         } else if (!xactn.isRegistered()) {
            if (debug) {
               logger.debug("Will not correlate downstream, transaction " + xactn.getDisplayName() + " not registered, id=" + xactn.getId());
            }

         } else {

            CurrentExitCall cec = ctc.getCurrentExitCall();
            if (cec == null) {
               if (debug) {
                  logger.debug("Will not correlate downstream, no exit call, ctc=" + ctc);
               }

            } else {
               String compId = cec.getComponentID();
               if (compId == null) {
                  if (debug) {
                     logger.debug("Will not correlate downstream, null component ID in cec, ctc=" + ctc + ", cec=" + cec);
                  }

               } else {
                  if (debug) {
                     logger.debug("Generating header using cec " + cec + ", compId=" + compId);
                  }
                  correlationHeader = TransactionCorrelator.getCorrelationHeader(ctc, cec);
               }
            }
         }
      }

      return correlationHeader;
   }

}
