/*
 * Declares the registry of agent business transactions. Transactions are found or reported through
 * discovered, custom, pending, remote and overflow paths. It tracks local registrations by id,
 * remote registrations by RegisteredBTInfo, known transactions, pending BTInfo entries and a
 * blacklist. It also exposes the exit-call, backend and federation-metadata delegates, along with
 * a transaction limit and a lockdown flag that govern whether new BTs may be added.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RegisteredBTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Collection;
import java.util.List;

public interface IBusinessTransactionRegistry {

    public Collection<AgentBusinessTransaction> getAllBusinessTransactions();

    /**
     * Local lookup uses name, type and naming config. The remote variant uses a BT id together
     * with the chain of component links.
     */
    public AgentBusinessTransaction getRegisteredTransaction(String ename, String type, DiscoveryNamingConfig config);
    public AgentBusinessTransaction getRemoteRegistereredTransaction(long btid, List<ComponentLink> links);
    /**
     * Removal is keyed by the original URI and type string rather than by id.
     */
    public void removeTransaction(String originalUri, String business_transaction_type);

    /**
     * Called when a BT discovery rule matches. This
     * either registers the Discovered transaction or increments the
     * occurrencs of the known Discovered transaction.
     */
    public AgentBusinessTransaction reportDiscoveredTransaction(String name, DiscoveryNamingConfig config, String type, BusinessTransactionType btType, long btid);

    /**
     * The pending variant takes the same arguments as reportDiscoveredTransaction, so a discovered
     * BT can be recorded before it is confirmed.
     */
    public AgentBusinessTransaction reportPendingDiscoveredTransaction(String name, DiscoveryNamingConfig config, String type, BusinessTransactionType btType, long btid);

    /**
     * Called when a Custom registration rule matches and in some cases the BT was created by proxy in an
     * inter-component scenario. This
     * either registers the Custom transaction or increments the
     * occurrencs of the known Registered transaction.
     */
    public AgentBusinessTransaction reportCustomTransaction(String name, String type, BusinessTransactionType btType, long btid);

    /**
     * The remote report methods take component links so that a BT started in another component can
     * be tied to its upstream chain.
     */
    public AgentBusinessTransaction reportRemoteCustomTransaction(String linkID, String type, long btid, List<ComponentLink> componentLinks);

    public AgentBusinessTransaction reportRemoteDiscoveredTransaction(String linkID, DiscoveryNamingConfig namingConfig, String type, long btid, List<ComponentLink> componentLinks);

    public AgentBusinessTransaction reportRemoteRegisteredTransaction(long btid, List<ComponentLink> componentLinks);

    public ExitCallRegistry getExitCallRegistry();

    public BackendRegistrationDelegate getBackendRegistrationDelegate();

    public FederationMetadataRegistrationDelegate getMetadataRegistrationDelegate();


    /**
     * Takes no arguments, so it works on what the registry already holds, such as the unregistered
     * transactions counted by unregisteredTransactionsSize.
     */
    public void registerTransactions();

    public int unregisteredTransactionsSize();
    public int registeredTransactionsSize();
    public AgentBusinessTransaction getBusinessTransactionForID(Long id);

    public Collection<Long> getAllBusinessTransactionIDs();

    public void setBTDataRequest(boolean btDataRequest);

    /**
     * Replaces the registry's view of transactions with a collection of controller
     * BusinessTransaction definitions.
     */
    public void setTransactions(Collection<BusinessTransaction> bts);

    /**
     * Remote registrations are keyed by RegisteredBTInfo, while local ones below are keyed by the
     * Long BT id.
     */
    public ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction> getRemoteRegisteredTransactions();

    public ADConcurrentHashMap<Long, AgentBusinessTransaction> getLocalRegisteredTransactions();

    public void reportEUMCanEnabled(long asLong);

    /**
     * Maps each known BTInfo to an ADLong, giving a mutable long per transaction.
     */
    ADConcurrentHashMap<BTInfo, ADLong> getKnownTransactions();

    /**
     * The extra pendingInfo argument lets the lookup take a pending entry into account as well as
     * the name, type and naming config.
     */
    AgentBusinessTransaction findKnownTransaction(String s, String declaredTypeName, DiscoveryNamingConfig namingConfig, BTInfo pendingInfo);

    Collection<BTInfo> getBlackListedTransactions();

    void clearBlackListedTransactions();

    /**
     * The return type is a boxed Long, so unboxing a null result would throw NullPointerException.
     */
    Long findTransactionIDIfExists(String eUri, String type);


    /**
     * Validation and filtering each take one pending BTInfo.
     */
    void validatePendingBt(BTInfo info);
    void filterPendingBt(BTInfo info);

    /**
     * Overflow BTs are reported by name alone, with no type string or id.
     */
    public AgentBusinessTransaction reportOverflowBT(String s, boolean hasBeenIdentified, BusinessTransactionType btType);

    int getTransactionLimit();

    /**
     * Two separate predicates, limit reached and under limit, sit alongside getTransactionLimit.
     */
    boolean isTransactionLimitReached();
    boolean isTransactionUnderLimit();

    /**
     * The lockdown flag is settable at run time, separately from the transaction limit.
     */
    boolean isBTLockdownInEffect();
    void setBTLockdownInEffect(boolean btLockdownInEffect);
}
