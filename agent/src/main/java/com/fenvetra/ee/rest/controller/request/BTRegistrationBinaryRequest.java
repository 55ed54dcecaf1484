/*
 * Builds the agent's registration request for business transactions, backend calls, federated
 * metadata and error kinds, and reads the controller's answer to it. One constructor starts an
 * outgoing request, which the setters fill under fixed keys. The other wraps a received response,
 * which the getters read back by key. List getters give an empty list when a key is missing, while
 * the error-kind map gives null so its absence can be told apart.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.federation.RegisteredMetadata;
import com.fenvetra.ee.controller.api.dto.federation.UnregisteredMetadataKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall.FederatedUnresolvedBackendKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers business transactions, backends, error kinds and federation metadata (request path
 * {@value #PATH}). The answer carries {@code transactions} (registered, with their ids),
 * {@code invalidTransactions}, {@code unregisteredTransactions}, {@code registeredBackends},
 * {@code registeredMetadata} and {@code registeredApplicationDiagnosticData} (per kind, name to id).
 */
public class BTRegistrationBinaryRequest extends AControllerRequest implements IBTRegistrationRequest {

    public static final String PATH = "bt/register";

    /**
     * Outgoing side: the setters below fill this request before it is sent.
     */
    public BTRegistrationBinaryRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(logger, controllerHost, port, machineId);
    }

    /**
     * Incoming side: wraps the controller's answer, and reading it can fail with
     * ResponseReadException.
     */
    public BTRegistrationBinaryRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setTransactions(List<BusinessTransaction> transactions) {
        // A null list is stored as null; otherwise a copy is stored, so the caller may go on
        // changing its own list without changing the request.
        put("transactions", transactions == null ? null : new ArrayList<BusinessTransaction>(transactions));
    }

    @Override
    public void setEumAutoEnablePossibleBtIds(long[] btIds) {
        // Arrays are stored as passed, not copied, unlike the list setters.
        put("eumAutoEnablePossibleBtIds", btIds);
    }

    @Override
    public void setUnresolvedBackendCallInfos(List<UnresolvedBackendCallInfo> unresolvedBackends) {
        put("unresolvedBackendCallInfos", unresolvedBackends == null ? null
                : new ArrayList<UnresolvedBackendCallInfo>(unresolvedBackends));
    }

    @Override
    public void setBackendCallsToResolve(Collection<Long> backendIds) {
        put("backendCallsToResolve", backendIds == null ? null : new ArrayList<Long>(backendIds));
    }

    @Override
    public void setFederatedUnresolvedBackendsToResolve(FederatedUnresolvedBackendKey[] keys) {
        put("federatedUnresolvedBackendsToResolve", keys);
    }

    @Override
    public void setUnregisteredFederatedMetadataKeys(List<UnregisteredMetadataKey> keys) {
        put("unregisteredFederatedMetadataKeys", keys == null ? null : new ArrayList<UnregisteredMetadataKey>(keys));
    }

    @Override
    public void registerApplicationDiagnosticData(List<ApplicationDiagnosticData> adds) {
        put("applicationDiagnosticData", adds == null ? null : new ArrayList<ApplicationDiagnosticData>(adds));
    }

    @Override
    public Collection<BusinessTransaction> getTransactions() {
        // A missing key gives an empty list through list(), not null.
        return list("transactions", new TypeReference<List<BusinessTransaction>>() { });
    }

    @Override
    public Collection<BusinessTransaction> getInvalidTransactions() {
        return list("invalidTransactions", new TypeReference<List<BusinessTransaction>>() { });
    }

    @Override
    public Collection<BusinessTransaction> getUnregisteredTransactions() {
        return list("unregisteredTransactions", new TypeReference<List<BusinessTransaction>>() { });
    }

    @Override
    public Collection<UnresolvedBackendCallInfo> getRegisteredBackends() {
        return list("registeredBackends", new TypeReference<List<UnresolvedBackendCallInfo>>() { });
    }

    @Override
    public Collection<RegisteredMetadata> getRegisteredFederatedMetadataCollection() {
        return list("registeredMetadata", new TypeReference<List<RegisteredMetadata>>() { });
    }

    /**
     * Per error kind, the names the controller registered with their ids; null when the answer
     * has no such part (the caller treats that as an error).
     */
    @Override
    public Map<ApplicationDiagnosticDataType, Map<String, Long>> getRegisteredApplicationDiagnosticDataMap() {
        // Error kinds arrive as plain string keys, and each one is turned into an enum constant
        // below.
        Map<String, Map<String, Long>> byName = get("registeredApplicationDiagnosticData",
                new TypeReference<LinkedHashMap<String, Map<String, Long>>>() { });
        if (byName == null) {
            return null;
        }
        // An EnumMap orders its entries by the enum's declaration order, not by the order of the
        // answer.
        Map<ApplicationDiagnosticDataType, Map<String, Long>> result =
                new EnumMap<ApplicationDiagnosticDataType, Map<String, Long>>(ApplicationDiagnosticDataType.class);
        for (Map.Entry<String, Map<String, Long>> e : byName.entrySet()) {
            try {
                // valueOf needs the exact constant name. A key this agent's enum doesn't know
                // throws, so that kind is dropped with a warning while the other kinds are kept.
                result.put(ApplicationDiagnosticDataType.valueOf(e.getKey()), e.getValue());
            } catch (IllegalArgumentException unknownKind) {
                logger.warn("Controller registered an unknown error kind [" + e.getKey() + "]");
            }
        }
        return result;
    }

    /**
     * Reads a list-valued key with the given type. A missing key gives Collections.emptyList,
     * which callers can iterate but not modify.
     */
    private <T> List<T> list(String name, TypeReference<List<T>> type) {
        List<T> value = get(name, type);
        return value == null ? Collections.<T>emptyList() : value;
    }
}
