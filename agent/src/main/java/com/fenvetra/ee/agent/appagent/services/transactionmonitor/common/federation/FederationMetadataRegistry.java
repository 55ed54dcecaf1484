/*
 * Tracks, in three concurrent maps, which federated metadata keys the controller has registered,
 * which are still waiting and which were given up on.
 * getRegisteredMetadataOrScheduleForRegistrationIfNotFound looks a key up and queues unknown ones.
 * getFederatedEntitiesToRegister hands out the queue, counts one attempt per key and blacklists
 * keys that reach the threshold. recordFederatedMetadataRegistration moves answered keys from the
 * queue into the registered map. hotDisable empties all three maps, so every key starts over.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FederationMetadataRegistry {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.FederationMetadataRegistry");

  /**
   * Maps each pending key to how many times it has been handed out for registration; new entries
   * start at 0.
   */
  private final ADConcurrentHashMap<UnregisteredMetadataKey, ADLong> unregisteredMetadataItems
      = new BoundedConcurrentHashMap(500, "TransactionMonitoringService", "FederationMetadataRegistry-unregisteredMetadata-limit");

  private final ADConcurrentHashMap<UnregisteredMetadataKey, RegisteredMetadata> registeredMetadataItems
      = new BoundedConcurrentHashMap(500, "TransactionMonitoringService", "FederationMetadataRegistry-registeredMetadata-limit");

  private final ADConcurrentHashMap<UnregisteredMetadataKey, String> blackListedMetadataItems
      = new BoundedConcurrentHashMap(500, "TransactionMonitoringService", "FederationMetadataRegistry-blackListedMetadataItems-limit");

  /**
   * Attempt count at which a pending key is moved to the blacklist; see
   * getFederatedEntitiesToRegister.
   */
  public static final long BLACK_LIST_LIMIT_THRESHOLD = 100;

  @Inject
  public FederationMetadataRegistry() {
  }

  public boolean hasUnregisteredItems() {
    return unregisteredMetadataItems.size() > 0;
  }

  /**
   * Registered keys are checked first, so a key that is answered after being blacklisted is still
   * returned. Blacklisted, newly queued and already queued keys all get null, and an already
   * queued key keeps its attempt count.
   */
  public RegisteredMetadata getRegisteredMetadataOrScheduleForRegistrationIfNotFound(UnregisteredMetadataKey unregisteredMetadataKey) {
    if (registeredMetadataItems.containsKey(unregisteredMetadataKey)) {
      if (logger.isDebugEnabled())  {
        logger.debug("Found already registered Federated entity - " + unregisteredMetadataKey);
      }
      return registeredMetadataItems.get(unregisteredMetadataKey);
    } else if (blackListedMetadataItems.containsKey(unregisteredMetadataKey)) {
      if (logger.isDebugEnabled())  {
        logger.debug("Ignore Federated entity registration attempt - Already blacklisted: " + unregisteredMetadataKey);
      }
    } else if (!unregisteredMetadataItems.containsKey(unregisteredMetadataKey)) {
      unregisteredMetadataItems.put(unregisteredMetadataKey, new ADLong(0));
      if (logger.isDebugEnabled()) {
        logger.debug("Federated entity registration scheduled - " + unregisteredMetadataKey);
      }
    }

    return null;
  }

  public List<UnregisteredMetadataKey> getFederatedEntitiesToRegister() {
    // Iterates over a copy of the keys so entries can be dropped from the returned list, and the
    // maps changed, during the loop.
    List<UnregisteredMetadataKey> unregisteredMetaDataEntitiesList = new ArrayList<>(unregisteredMetadataItems.getAllKeys());
    for (Iterator<UnregisteredMetadataKey> itr = unregisteredMetaDataEntitiesList.iterator(); itr.hasNext(); ) {
      UnregisteredMetadataKey unregisteredMetadataKey = itr.next();
      ADLong registrationAttempts = unregisteredMetadataItems.get(unregisteredMetadataKey);
      // The key left the map after the copy was taken, for example through
      // recordFederatedMetadataRegistration, so it is not sent.
      if (registrationAttempts == null) {
        itr.remove();
        continue;
      }
      Long newRegistrationAttempts = registrationAttempts.get() + 1;
      // A key blacklisted here stays in the returned list for this last request. Starting from 0,
      // calls 1 to 99 store counts 1 to 99; call 100 computes 100, which meets the threshold, so a
      // key goes out in at most 100 requests.
      if (newRegistrationAttempts >= BLACK_LIST_LIMIT_THRESHOLD) {
        unregisteredMetadataItems.remove(unregisteredMetadataKey);
        blackListedMetadataItems.put(unregisteredMetadataKey, "");
        if (logger.isDebugEnabled()) {
          logger.debug("Federated entity failed registration limit reached - Blacklisting: " + unregisteredMetadataKey);
        }
      } else {
        unregisteredMetadataItems.put(unregisteredMetadataKey, new ADLong(newRegistrationAttempts));
        if (logger.isDebugEnabled()) {
          logger.debug("Federated entity registration scheduled - " + unregisteredMetadataKey + " registrationAttempt: " + newRegistrationAttempts.longValue());
        }
      }
    }

    return unregisteredMetaDataEntitiesList;
  }

  public void recordFederatedMetadataRegistration(Collection<RegisteredMetadata> registeredMetaDataEntitiesList) {
    if (registeredMetaDataEntitiesList == null || registeredMetaDataEntitiesList.size() == 0) {
      return;
    }

    // Each item is stored under the key it carries, so the pending entry is removed only when that
    // key equals the queued one.
    for (RegisteredMetadata registeredMetadata : registeredMetaDataEntitiesList) {
      registeredMetadataItems.put(registeredMetadata.getUnregisteredMetadataKey(), registeredMetadata);
      unregisteredMetadataItems.remove(registeredMetadata.getUnregisteredMetadataKey());
    }
  }

  public void hotDisable() {
    if (logger.isDebugEnabled())  {
      logger.debug("Hot Disabling and reseting all prior registry -  unregisteredMetadataItems Count: " + unregisteredMetadataItems.size()
          + " registeredMetadataItems Count: " + registeredMetadataItems.size()
          + " blackListedMetadataItems Count: " + blackListedMetadataItems.size());
    }

    unregisteredMetadataItems.clear();
    registeredMetadataItems.clear();
    blackListedMetadataItems.clear();
  }
}
