/*
 * Setters fill the outgoing registration with new business transactions, backend calls to resolve,
 * federation keys and diagnostic data. After the request is sent, the getters read the
 * controller's verdicts and the ids it assigned.
 */
package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall.FederatedUnresolvedBackendKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Registers business transactions, backends, error kinds (application diagnostic data) and
 * federation metadata with the controller; the answer carries the ids given to them.
 */
public interface IBTRegistrationRequest extends IAppAgentRequest {

    void setTransactions(List<BusinessTransaction> transactions);

    void setEumAutoEnablePossibleBtIds(long[] btIds);

    void setUnresolvedBackendCallInfos(List<UnresolvedBackendCallInfo> unresolvedBackends);

    /**
     * Backends can be sent either as full unresolved call infos or only as their long ids.
     */
    void setBackendCallsToResolve(Collection<Long> backendIds);

    void setFederatedUnresolvedBackendsToResolve(FederatedUnresolvedBackendKey[] keys);

    void setUnregisteredFederatedMetadataKeys(List<UnregisteredMetadataKey> keys);

    void registerApplicationDiagnosticData(List<ApplicationDiagnosticData> adds);

    Collection<BusinessTransaction> getTransactions();

    /**
     * The answer reports transactions in three collections: returned, invalid and unregistered. A
     * caller inspects each.
     */
    Collection<BusinessTransaction> getInvalidTransactions();

    Collection<BusinessTransaction> getUnregisteredTransactions();

    Collection<UnresolvedBackendCallInfo> getRegisteredBackends();

    Collection<RegisteredMetadata> getRegisteredFederatedMetadataCollection();

    /**
     * Two-level lookup: diagnostic data type first, then name, giving the long id the controller
     * assigned.
     */
    Map<ApplicationDiagnosticDataType, Map<String, Long>> getRegisteredApplicationDiagnosticDataMap();

    /**
     * Raw key/value view of the same request or answer.
     */
    Map<String, Object> getPayload();
}
