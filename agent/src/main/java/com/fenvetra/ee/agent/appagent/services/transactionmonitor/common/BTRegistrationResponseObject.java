/*
 * Captures the outcome of a business-transaction registration. The constructor reads five
 * collections from an IBTRegistrationRequest once, and the getters hand back those stored
 * references unchanged. Because the fields are final, later calls on the source are not reflected;
 * only the collections it returned at construction time are kept.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;

import java.util.Collection;

public class BTRegistrationResponseObject
{

    private final Collection<BusinessTransaction> registeredTransactions;
    private final Collection<BusinessTransaction> invalidTransactions;
    private final Collection<BusinessTransaction> unregisteredTransactions;
    private final Collection<UnresolvedBackendCallInfo> registeredBackends;
    private final Collection<RegisteredMetadata> registeredMetadatas;

    /**
     * Each getter on the argument is called exactly once here. A null argument throws
     * NullPointerException on the first call, and a null returned by any getter is stored and
     * later handed back as null.
     */
    public BTRegistrationResponseObject(IBTRegistrationRequest btRegistrationResponse)
    {
        registeredTransactions = btRegistrationResponse.getTransactions();
        invalidTransactions = btRegistrationResponse.getInvalidTransactions();
        unregisteredTransactions = btRegistrationResponse.getUnregisteredTransactions();
        registeredBackends = btRegistrationResponse.getRegisteredBackends();
        registeredMetadatas = btRegistrationResponse.getRegisteredFederatedMetadataCollection();

    }

    public Collection<BusinessTransaction> getInvalidTransactions()
    {
        return invalidTransactions;
    }

    public Collection<BusinessTransaction> getRegisteredTransactions()
    {
        return registeredTransactions;
    }

    public Collection<BusinessTransaction> getUnregisteredTransactions()
    {
        return unregisteredTransactions;
    }

    public Collection<UnresolvedBackendCallInfo> getRegisteredBackends()
    {
        return registeredBackends;
    }

    public Collection<RegisteredMetadata> getRegisteredMetadatas()
    {
        return registeredMetadatas;
    }
}
