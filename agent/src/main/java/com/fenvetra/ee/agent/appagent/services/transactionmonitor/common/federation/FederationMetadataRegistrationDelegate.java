/*
 * Connects the business-transaction registration exchange to the shared federation registry.
 * Before a request goes out, updateRequest attaches the keys still waiting for registration; after
 * the reply, processResponse passes the returned registrations back to the registry. The injected
 * registry is the only state, so this class sees the same pending, registered and blacklisted sets
 * as every other user of it. updateRequest belongs before the request is sent and processResponse
 * on its reply.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationResponseObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FederationMetadataRegistrationDelegate {
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.FederationMetadataRegistrationDelegate");
  private final FederationMetadataRegistry metadataRegistry;


  @Inject
  public FederationMetadataRegistrationDelegate(FederationMetadataRegistry metadataRegistry) {
    this.metadataRegistry = metadataRegistry;
  }

  public boolean hasUnregisteredItems(){
    return metadataRegistry.hasUnregisteredItems();
  }

  public void hotDisable() {
    metadataRegistry.hotDisable();
  }

  /**
   * Each call counts one registration attempt for every pending key, because fetching the list
   * raises their counters, whether or not the request is then sent.
   */
  public void updateRequest(IBTRegistrationRequest request) {
    if(!hasUnregisteredItems()) {
      return;
    }

    List<UnregisteredMetadataKey> unregisteredMetaDataEntities
        = metadataRegistry.getFederatedEntitiesToRegister();
    // The list can still be empty after the check above if every pending key was removed between
    // the two calls; the request is then left unchanged.
    if (unregisteredMetaDataEntities.size() > 0) {
      request.setUnregisteredFederatedMetadataKeys(unregisteredMetaDataEntities);
      if (logger.isDebugEnabled())  {
        logger.debug("Sending Metadata Keys to register: " +  CollectionHelper.collectionToString(unregisteredMetaDataEntities));
      }
    }
  }

  public void processResponse(BTRegistrationResponseObject responseObject) {
    Collection<RegisteredMetadata> registeredMetadatas
        = responseObject.getRegisteredMetadatas();
    // A reply with no registrations changes nothing, so pending keys stay queued and go out again
    // on the next request.
    if (registeredMetadatas == null || registeredMetadatas.size() == 0) {
      return;
    }

    if (logger.isDebugEnabled())  {
      logger.debug("Received registered federated entities: " + CollectionHelper.collectionToString(registeredMetadatas));
    }
    metadataRegistry.recordFederatedMetadataRegistration(registeredMetadatas);
  }

  public FederationMetadataRegistry getMetadataRegistry() {
    return metadataRegistry;
  }
}
