/*
 * Declares the abstract contract for a business transaction registry, as both a BT data lifecycle
 * listener and an IBusinessTransactionRegistry. It groups operations for lookup by name and entry
 * point type or by id, reporting of discovered, pending, custom, remote and overflow transactions,
 * registration, limits and lockdown. It also gives access to the exit-call, backend and
 * federation-metadata delegates. No state or behaviour is defined here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Collection;
import java.util.List;

public abstract class ABusinessTransactionRegistry
    implements IBTDataLifecycleListener, IBusinessTransactionRegistry
{
   /**
    * Lifecycle callbacks for disabling and enabling the transaction monitor while running. The
    * proxy-enable callback is declared separately at the end.
    */
   public abstract void onTransactionMonitorHotDisable();

   public abstract void onTransactionMonitorHotEnable();

   public abstract Collection<AgentBusinessTransaction> getAllBusinessTransactions();

   /**
    * Lookups are keyed by BT name together with entry point type. This one also takes a naming
    * config, while findTransactionIDIfExists uses the pair alone and returns a boxed Long rather
    * than a primitive.
    */
   public abstract AgentBusinessTransaction getRegisteredTransaction(String btName, String entryPointType, DiscoveryNamingConfig namingConfig);

   public abstract Long findTransactionIDIfExists(String btName, String entryPointType);

   public abstract AgentBusinessTransaction getRemoteRegistereredTransaction(long btId, List<ComponentLink> componentLinks);

   public abstract void removeTransaction(String btName, String entryPointType);

   /**
    * Discovered and pending discovered reports take identical arguments: name, naming config,
    * entry point type, BT type and id. The method chosen is the only difference.
    */
   public abstract AgentBusinessTransaction reportDiscoveredTransaction(String btName, DiscoveryNamingConfig namingConfig, String entryPointType, BusinessTransactionType btType, long id);

   public abstract AgentBusinessTransaction reportPendingDiscoveredTransaction(String btName, DiscoveryNamingConfig namingConfig, String entryPointType, BusinessTransactionType btType, long id);

   public abstract AgentBusinessTransaction reportCustomTransaction(String btName, String entryPointType, BusinessTransactionType btType, long id);

   /**
    * The remote variants take a list of ComponentLink and no BT type.
    */
   public abstract AgentBusinessTransaction reportRemoteCustomTransaction(String btName, String entryPointType, long id, List<ComponentLink> componentLinks);

   public abstract AgentBusinessTransaction reportRemoteDiscoveredTransaction(String btName, DiscoveryNamingConfig namingConfig, String entryPointType, long id, List<ComponentLink> componentLinks);

   public abstract AgentBusinessTransaction reportRemoteRegisteredTransaction(long btId, List<ComponentLink> componentLinks);

   public abstract ExitCallRegistry getExitCallRegistry();

   public abstract BackendRegistrationDelegate getBackendRegistrationDelegate();

   public abstract FederationMetadataRegistrationDelegate getMetadataRegistrationDelegate();

   public abstract void registerTransactions();

   /**
    * Separate counts are exposed for unregistered and registered transactions.
    */
   public abstract int unregisteredTransactionsSize();

   public abstract int registeredTransactionsSize();

   public abstract AgentBusinessTransaction getBusinessTransactionForID(Long btId);

   public abstract Collection<Long> getAllBusinessTransactionIDs();

   public abstract void setBTDataRequest(boolean requested);

   public abstract void setTransactions(Collection<BusinessTransaction> transactions);

   /**
    * The remote registered map is keyed by RegisteredBTInfo and the local one by Long id, and both
    * are returned as ADConcurrentHashMap.
    */
   public abstract ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction> getRemoteRegisteredTransactions();

   public abstract ADConcurrentHashMap<Long, AgentBusinessTransaction> getLocalRegisteredTransactions();

   public abstract void reportEUMCanEnabled(long btId);

   /**
    * Known transactions map each BTInfo to an ADLong.
    */
   public abstract ADConcurrentHashMap<BTInfo, ADLong> getKnownTransactions();

   public abstract AgentBusinessTransaction findKnownTransaction(String btName, String entryPointType, DiscoveryNamingConfig namingConfig, BTInfo btInfo);

   public abstract Collection<BTInfo> getBlackListedTransactions();

   public abstract void clearBlackListedTransactions();

   /**
    * Pending transactions are identified by BTInfo, as are the blacklisted entries returned above.
    */
   public abstract void validatePendingBt(BTInfo btInfo);

   public abstract void filterPendingBt(BTInfo btInfo);

   /**
    * An overflow transaction is reported with only an entry point type, a remote flag and a BT
    * type, and no name or id.
    */
   public abstract AgentBusinessTransaction reportOverflowBT(String entryPointType, boolean remote, BusinessTransactionType btType);

   /**
    * Limit queries come as a numeric limit plus two separate boolean checks, reached and under.
    * Lockdown follows with its own getter and setter pair.
    */
   public abstract int getTransactionLimit();

   public abstract boolean isTransactionLimitReached();

   public abstract boolean isTransactionUnderLimit();

   public abstract boolean isBTLockdownInEffect();

   public abstract void setBTLockdownInEffect(boolean inEffect);

   public abstract void onTransactionMonitorServiceProxyEnable();
}
