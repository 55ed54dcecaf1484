/*
 * Tracks every business transaction this agent discovers, from first sighting through controller
 * registration, and maps each one to the numeric ID the controller assigns. Discovery calls place
 * new transactions in unregistered maps keyed by BTInfo: local, pending-local or remote. A
 * fixed-delay scheduled task drives _registerTransactions, which sends the unregistered set plus
 * EUM IDs to the controller and moves accepted entries into registeredBTInfos,
 * registeredTransactions and allRegisteredTransactions. Names the controller refuses go into
 * overflow or blacklist maps, so later reports of them collapse into the single default overflow
 * transaction. A known-ID map, replaced whole by setTransactions, lets transactions the controller
 * already knows be registered locally without a round trip, within the configurable transaction
 * limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTLogger;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IPercentileMethodListener;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransactionEvent;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedCollectionsUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchCriteria;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsExceededException;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Maintains a list of all Business Transactions locally discovered 
 * and periodically submits them to the Controller for registration for a Transaction ID mapping.
 */
@Singleton
@NodePropertyListener(id="BusinessTransactionRegistry")
public class BusinessTransactionRegistry extends ABusinessTransactionRegistry implements IPercentileMethodListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.BusinessTransactionRegistry");

    /**
     * Both interval defaults are in seconds: the normal registration task runs every 10 seconds,
     * and the delayed one every 300 once the controller keeps registering nothing.
     */
    public static final int DEFAULT_REGISTRATION_INTERVAL = 10;
    public static final int DEFAULT_DELAYED_REGISTRATION_INTERVAL = 300;
    /**
     * Used when max-business-transactions is zero or negative; it is also the starting bound of
     * the maps sized by the transaction limit.
     */
    public static final int DEFAULT_MAX_TRANSACTIONS = 50;
    /**
     * Number of consecutive responses that register nothing, while the controller still reports
     * unregistered names, that are tolerated before the task drops to the delayed interval.
     */
    private static final int MAX_RETRIES = 10;
    
    /*
     * Map of the locally unregistered transactions that have to be submitted to the Controller for a Transaction ID mapping.
     */
    private final ADConcurrentHashMap<BTInfo,AgentBusinessTransaction> localUnRegisteredTransactions;
    /**
     * Transactions reported as pending. They are not sent to the controller from here;
     * validatePendingBt moves them into localUnRegisteredTransactions and filterPendingBt drops
     * them.
     */
    private final ADConcurrentHashMap<BTInfo,AgentBusinessTransaction> localPendingTransactions;
    /*
     * Map of retrieved registrations (in case they have not yet been retrieved from Controller)
     */
    private final ADConcurrentHashMap<BTInfo,AgentBusinessTransaction> registeredBTInfos;
    /*
     * Map of ID -> Transaction received from the Controller.
     */
    private final ADConcurrentHashMap<Long,AgentBusinessTransaction> registeredTransactions;
    /*
     * Map of overflowing transactions retrieved from the Controller
     */
    private final ADConcurrentHashMap<BTInfo, String> overflowingTransactions;
    /*
     * Map of blacklisted transactions due to invalid names or missing eventTypes
     */
    private final ADConcurrentHashMap<BTInfo, String> blacklistedTransactions;
    /*
     * Map of the remotely-sourced unregistered transactions that have to be submitted to the Controller for a Transaction ID mapping.
     */
    private final ADConcurrentHashMap<BTInfo,AgentBusinessTransaction> remoteUnRegisteredTransactions;
    /*
     * Map of the remotely-sourced registered transactions.
     */
    private final ADConcurrentHashMap<RegisteredBTInfo,AgentBusinessTransaction> remoteRegisteredTransactions;
    /*
     * Map of transactions which are known to the Controller; used for checking against during bootstrap
     */
    private volatile ADConcurrentHashMap<BTInfo,ADLong> knownTransactions;
    private final IConfigurationChannel configChannel ;
    /**
     * Handle of the current scheduled registration task. It is replaced whenever the interval or
     * the delayed mode changes, and the previous task is cancelled first, so only one task stays
     * scheduled.
     */
    private IAgentScheduledFuture btRegistration;
    private final IBTLogger btLogger;
    private final BTOverflowCounter btOverflowCounter;
    private ExitCallRegistry exitCallRegistry;
    private BackendRegistrationDelegate backendRegistrationDelegate;
    private final FederationMetadataRegistrationDelegate metadataRegistrationDelegate;
    /**
     * When false, _registerTransactions returns before building any request; it is changed through
     * setBTDataRequest.
     */
    private boolean btDataRequest = true;
    /**
     * Counts responses that registered nothing; it is reset to zero only when a later response
     * registers at least one transaction.
     */
    private int retryCount = 0;
    /**
     * Holds both local and remote registered transactions, bounded at 2500 entries; it is walked
     * when every registered transaction's data holder must be rebuilt.
     */
    private final Collection<AgentBusinessTransaction> allRegisteredTransactions;
    private volatile int btRegistrationInterval = DEFAULT_REGISTRATION_INTERVAL;
    private volatile int btRegistrationDelayedInterval = DEFAULT_DELAYED_REGISTRATION_INTERVAL;
    /**
     * Selects which interval setter may reschedule the task: each setter reschedules only when
     * this flag matches its own mode.
     */
    private volatile boolean delayedRegistrationMode = false;
    private final BTRegistrationChannel restRequestHelper;
    /**
     * Maps EUM transaction IDs to whether the controller has already accepted their can-enable
     * flag; entries still false are sent on the next registration cycle.
     */
    private final ADConcurrentHashMap<Long,ADBoolean> discoveredEUMTransactions;
    /**
     * Set once the reserved default transaction is registered, so registeredTransactionsSize
     * leaves it out of the count checked against the limit.
     */
    private boolean overFlowTxRegistered = false;
    /**
     * Starts at 50, is replaced by setMaxTransactions, and is read by getTransactionLimit both for
     * map bounds and for the limit checks.
     */
    private final IAgentAtomicInteger maxTransactions = new AgentAtomicIntegerImpl(DEFAULT_MAX_TRANSACTIONS);
    /**
     * While true, known controller IDs are still attached to transactions even when the limit has
     * been reached; see getRegisteredTransaction.
     */
    private final IAgentAtomicBoolean btLockdownInEffect = new AgentAtomicBooleanImpl(false);
	private IEventGenerationService eventService;
    private IMetricHandler metricHandler;
    private IAgentDelegate agentDelegate;
	private BTThresholdCalculator thresholdCalculator;
	private IAgentSchedulerManager schedulerManager;
	private BTConfigUpdateHandler btConfigUpdateHandler;
    private PercentileMethodProperty percentileMethodProperty;

    /**
     * Wires the collaborators, subscribes to percentile-method and configuration changes,
     * schedules the registration task and builds the bounded maps.
     */
    @Inject
    public BusinessTransactionRegistry(IAgentSchedulerManager schedulerManager,
            IConfigManager configManager,
            IMetricHandler metricHandler,
            IAgentDelegate agentDelegate,
            EventHandler eventService,
            BTLogger btLogger,
            ExitCallRegistry exitCallRegistry,
            BackendRegistrationDelegate backendRegistrationDelegate,
            FederationMetadataRegistrationDelegate metadataRegistrationDelegate,
            BTRegistrationChannel btRegistrationChannel,
            BTOverflowCounter counter,
            BTThresholdCalculator thresholdCalculator,
            BTConfigUpdateHandler btConfigUpdateHandler,
            PercentileMethodProperty percentileMethodProperty
            ) {
        super();
        this.btLogger = btLogger;
        this.btOverflowCounter = counter;
        this.configChannel = configManager.getIConfigChannel();
        this.eventService = eventService.getEventService();
        this.metricHandler = metricHandler;
        this.agentDelegate = agentDelegate;
        this.thresholdCalculator=thresholdCalculator;
        this.schedulerManager=schedulerManager;
        this.btConfigUpdateHandler=btConfigUpdateHandler;
        this.percentileMethodProperty = percentileMethodProperty;
        // Registering as a listener makes onPercentileMethodChange run whenever the percentile
        // method property changes.
        this.percentileMethodProperty.addPercentileMethodListener(this);

        configManager.registerConfigPropertyChangeListener(this);
        
        // The initial delay equals the period, so the first registration attempt happens one full
        // interval after construction, 10 seconds by default.
        this.btRegistration = this.schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), this.btRegistrationInterval, this.btRegistrationInterval, 
 				   AgentTimeUnit.SECONDS);
        this.backendRegistrationDelegate = backendRegistrationDelegate;
        this.metadataRegistrationDelegate = metadataRegistrationDelegate;
        this.restRequestHelper = btRegistrationChannel;
        this.exitCallRegistry = exitCallRegistry;
        // The local unregistered, pending, registeredBTInfos and ID maps start bounded by the
        // current transaction limit. setMaxTransactions later moves the bounds of
        // localUnRegistered, registeredBTInfos and registeredTransactions.
        this.localUnRegisteredTransactions = new BoundedConcurrentHashMap<BTInfo,AgentBusinessTransaction>(
        		getTransactionLimit(),
        		"TransactionMonitoringService", "BusinessTransactionRegistry-localUnRegisteredTransactions-limit");
        this.localPendingTransactions = new BoundedConcurrentHashMap<BTInfo,AgentBusinessTransaction>(
        		getTransactionLimit(),
        		"TransactionMonitoringService", "BusinessTransactionRegistry-localPendingTransactions-limit");
        this.registeredBTInfos = new BoundedConcurrentHashMap<BTInfo,AgentBusinessTransaction>(
        		getTransactionLimit(),
        		"TransactionMonitoringService", "BusinessTransactionRegistry-registeredBTInfos-limit");
        this.registeredTransactions = new BoundedConcurrentHashMap<Long,AgentBusinessTransaction>(
        		getTransactionLimit(),
        		"TransactionMonitoringService", "BusinessTransactionRegistry-registeredTransactions-limit");
        this.overflowingTransactions = new BoundedConcurrentHashMap<BTInfo, String>(
        		2000,
        		"TransactionMonitoringService", "BusinessTransactionRegistry-overflowingTransactions-limit");
        this.blacklistedTransactions = new BoundedConcurrentHashMap<BTInfo, String>(
        		1000,
        		"TransactionMonitoringService", "BusinessTransactionRegistry-blacklistedTransactions-limit");
        // This is the only map here built with the exception-on-overflow policy. The remote report
        // methods catch that failure and report an overflow instead of storing the transaction.
        this.remoteUnRegisteredTransactions = new BoundedConcurrentHashMap<BTInfo, AgentBusinessTransaction>(
        		500,
        		BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED,
                "TransactionMonitoringService", "BusinessTransactionRegistry-remoteUnRegisteredTransactions-limit");
        this.remoteRegisteredTransactions = new BoundedConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction>(
        		2000,
        		"TransactionMonitoringService", "BusinessTransactionRegistry-remoteRegisteredTransactions-limit");
        this.knownTransactions = createNewKnownTransactionsMap();
        this.allRegisteredTransactions = BoundedCollectionsUtil.createBoundedConcurrentLinkedQueue(
        		2500,
        		"TransactionMonitoringService", "BusinessTransactionRegistry-allRegisteredTransactions-limit");
        this.discoveredEUMTransactions = new BoundedConcurrentHashMap<Long,ADBoolean>(
        		500,
        		"TransactionMonitoringService", "BusinessTransactionRegistry-discoveredEUMTransactions-limit");
    }
    
    /**
     * Shared by the constructor and setTransactions, so every known-ID map, including each
     * replacement, has the same 500-entry bound.
     */
    private BoundedConcurrentHashMap<BTInfo,ADLong> createNewKnownTransactionsMap() {
    	return new BoundedConcurrentHashMap<BTInfo,ADLong>(
        		500,
        		"TransactionMonitoringService", "BusinessTransactionRegistry-knownTransactions-limit");    	
    }

    @Override
    public void onPercentileMethodChange() {
        ADIterator<AgentBusinessTransaction> txIterator = getLocalRegisteredTransactions().valuesIterator();
        while( txIterator.hasNext() ) {
            AgentBusinessTransaction nextTxn = txIterator.next();
            nextTxn.getPerformanceDataHolder().resetPercentileAggregator();
        }
    }

    /**
     * Any value of zero or less, including the default of 0, falls back to 50 and raises an
     * internal event. For example, 120 sets the limit to 120 and -5 sets it to 50. The null checks
     * matter because the registry subscribes to configuration changes before these maps are built.
     */
    @NodeProperty(key = "max-business-transactions", defaultValue = "0", description="This sets the maximum transactions that we will identify before overflow")
    public void setMaxTransactions(int maxTransactions) {
        logger.info("Max transactions set to "+Integer.toString(maxTransactions));
        if (maxTransactions > 0) {
            this.maxTransactions.set(maxTransactions);
            logger.info("Agent will identify a maximum of [" + maxTransactions + "] business transactions.");
        } else {
            this.maxTransactions.set(DEFAULT_MAX_TRANSACTIONS);
            logger.info("Invalid Max Business Transaction value set["+maxTransactions+"], will identify a max of "+DEFAULT_MAX_TRANSACTIONS+" txns");
            this.eventService.getInternalEventGenerator().throwInternalEvent("Invalid Max Business Transaction value set["+maxTransactions+"]",null);
        }
        // Reset the bounds for the transaction limit
        if(localUnRegisteredTransactions != null) {
            ((IBoundedCollection)localUnRegisteredTransactions).setNewUpperBound(getTransactionLimit());
        }
        if(registeredBTInfos != null) {
            ((IBoundedCollection)registeredBTInfos).setNewUpperBound(getTransactionLimit());
        }
        if(registeredTransactions != null) {
            ((IBoundedCollection)registeredTransactions).setNewUpperBound(getTransactionLimit());
        }
    }
    
    /**
     * Stores the new normal interval. The running task is cancelled and rescheduled only outside
     * delayed mode; in delayed mode the value takes effect when _registerTransactions leaves that
     * mode. cancel(false) lets a run already in progress finish.
     */
    @NodeProperty(key = "bt-registration-interval-in-seconds", defaultValue = ""+DEFAULT_REGISTRATION_INTERVAL, description="This is the default period of bt registration requests")
    public void setBtRegistrationInterval(int btRegistrationInterval) {
    	this.btRegistrationInterval = btRegistrationInterval;
    	if(!delayedRegistrationMode && btRegistration != null) {
    		this.btRegistration.cancel(false);
    		this.btRegistration = schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), btRegistrationInterval, btRegistrationInterval, 
					   AgentTimeUnit.SECONDS);
	       	 logger.info("Rescheduling BT Registration scheduler to execute every [" + btRegistrationInterval + "] seconds");
    	}
    }
    
    /**
     * Same pattern as the normal interval, but it reschedules only while in delayed mode. Outside
     * that mode, the stored value is used the next time registration falls back to delayed mode.
     */
    @NodeProperty(key = "bt-registration-delayed-interval-in-seconds", defaultValue = ""+DEFAULT_DELAYED_REGISTRATION_INTERVAL, description="This is the delayed registration interval. When delayed, we will wait a while before registering BTs")
    public void setBtRegistrationDelayedInterval(int btRegistrationDelayedInterval) {
    	this.btRegistrationDelayedInterval = btRegistrationDelayedInterval;
    	if(delayedRegistrationMode && btRegistration != null) {
    		this.btRegistration.cancel(false);
    		this.btRegistration = schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), btRegistrationDelayedInterval, btRegistrationDelayedInterval, 
					   AgentTimeUnit.SECONDS);
	       	 logger.info("Rescheduling BT Delayed Registration scheduler to execute every [" + btRegistrationDelayedInterval + "] seconds");
    	}
    }
    
    /**
     * The interrupt flag applies only to cancelling the current task; the registration scheduler
     * is shut down with shutdownNow either way, so no rescheduled task can follow.
     */
    public void shutdown(boolean interrupt) {
    	this.btRegistration.cancel(interrupt);
    	schedulerManager.getBtRegistration().shutdownNow();
    }


    @Override
    public void onTransactionMonitorHotDisable() {
    	// clear everything !
    	this.overFlowTxRegistered = false;
    	this.registeredBTInfos.clear();
    	this.registeredTransactions.clear();
    	this.remoteRegisteredTransactions.clear();
    	this.localUnRegisteredTransactions.clear();
    	this.localPendingTransactions.clear();
    	this.remoteUnRegisteredTransactions.clear();
    	this.exitCallRegistry.hotDisable();
    	this.knownTransactions.clear();
        logger.debug("Known business transactions cleared");
    	this.allRegisteredTransactions.clear();
    	this.overflowingTransactions.clear();
    	this.blacklistedTransactions.clear();
    	this.discoveredEUMTransactions.clear();
    	this.restRequestHelper.hotDisable();
    	
    	if(metadataRegistrationDelegate != null) {
    	    metadataRegistrationDelegate.hotDisable();
    	}
    	if ( btConfigUpdateHandler!=null){
    		this.btConfigUpdateHandler.clearBTConfigs();
    	}
    }
    
    

	@Override
	public void onTransactionMonitorServiceProxyEnable() {
        for (AgentBusinessTransaction transaction : allRegisteredTransactions) {
            if (logger.isDebugEnabled()) {
                logger.debugParams("Resetting BTPerformanceDataHolder for transaction: {}", new Object[]{transaction.getDisplayName()});
            }
            transaction.setPerformanceDataHolder(agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), transaction.getId(), configChannel, percentileMethodProperty));
        }
    }


    @Override
    public void onTransactionMonitorHotEnable() {
		this.restRequestHelper.hotEnable();
    }
    
    /**
	 * @return the knownTransactions
	 */
	@Override
    public ADConcurrentHashMap<BTInfo, ADLong> getKnownTransactions() {
		return knownTransactions;
	}

	/**
	 * @return the allRegisteredTransactions
	 */
	@Override
	public Collection<AgentBusinessTransaction> getAllBusinessTransactions() {
		return this.allRegisteredTransactions;
	}


	/**
	 * @return the remoteRegisteredTransactions
	 */
	@Override
	public ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction>
			getRemoteRegisteredTransactions() {
		return this.remoteRegisteredTransactions;
	}

	/**
	 * @return the registeredTransactions activated during this instance of the Business Transaction Registry.
	 */
	@Override
	public ADConcurrentHashMap<Long,AgentBusinessTransaction> getLocalRegisteredTransactions() {
	    return this.registeredTransactions;
	}
	/*
	 * Returns the registered transaction by name/type, if available.
	 */
	@Override
	public AgentBusinessTransaction getRegisteredTransaction(String name, String entryPointType,  DiscoveryNamingConfig namingConfig) {
		BTInfo info = new BTInfo(name, entryPointType, configChannel.getComponentID());
		AgentBusinessTransaction agentBT = this.registeredBTInfos.get(info);
		
		if(logger.isDebugEnabled()) {
			logger.debug("Found registered bt:" + agentBT + " for " + name + " " + entryPointType);
		}
		
		if(agentBT == null && (this.btLockdownInEffect.get() || isTransactionUnderLimit()) ) {
                agentBT = this.findKnownTransaction(name, entryPointType, namingConfig, info);
        }
		return agentBT;
		
	}
	
	@Override
    public Long findTransactionIDIfExists(String name, String entryPointType) {
	    BTInfo btInfo = new BTInfo(name, entryPointType, configChannel.getComponentID());
	    final ADLong id = this.knownTransactions.get(btInfo);
	    if ( id!=null ) {
	        return id.get();
	    }
	    final AgentBusinessTransaction bt = this.registeredBTInfos.get(btInfo);
	    if (null!=bt) {
	        return bt.getId();
	    }
	    return null;
	}
	
	/* Check known transactions */	
    @Override
	public AgentBusinessTransaction findKnownTransaction(String name, String entryPointType, DiscoveryNamingConfig namingConfig, BTInfo info) {
		AgentBusinessTransaction agentBT = null;
			
		// A null info is rebuilt with this agent's component ID, which is how reportOverflowBT
		// calls this method.
		if (info == null)
			info = new BTInfo(name, entryPointType, configChannel.getComponentID());
		
		/* 
	     * If already pre-registered, just re-apply the same ID.
	     */
	    ADLong knownID ;
        synchronized(this.registeredBTInfos) {
        	  knownID = this.knownTransactions.get(info);
            if(knownID != null) {
            	logger.info("Found pre-registered business transaction: " + knownID + " for " + info);
                agentBT = this.registeredBTInfos.get(info);
                if(agentBT == null) {
                	if(AgentDebugEventSender.hasTransactionEventListeners) {
    	         		AgentDebugEventSender.getInstance()
    	         				.onEvent(new AgentDebugTransactionEvent("transaction_discovery",name,
    	         						entryPointType,false,knownID.get().longValue()));
                	}
                	
	                MatchCriteria matchCriteria = new MatchCriteria();
	                matchCriteria.setNamingConfig(namingConfig);
	                // The new transaction gets the known ID before its counters and cached
	                // configuration are applied, because both are keyed by that ID.
	                agentBT = new AgentBusinessTransaction(configChannel.getComponentID(), entryPointType, name, matchCriteria, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), configChannel, percentileMethodProperty));
	                agentBT.setId(knownID.get());
	                agentBT.getPerformanceDataHolder().registerBTCounters(knownID.get());
	                this.btConfigUpdateHandler.updateBtFromCachedConfig(agentBT, knownID.get());
                    // If another object already holds this ID, that object is the one mapped under
                    // the BTInfo as well, so the ID map and the BTInfo map point at the same
                    // instance.
                    AgentBusinessTransaction agentBTFromMap = this.registeredTransactions.putIfAbsent(knownID.get(), agentBT);
                    btLogger.logBtIdentified(name, entryPointType, false);
                    // someone already inserted transaction
                	if(agentBTFromMap != null) {
                		agentBT = agentBTFromMap;
                	}
                	
                    agentBTFromMap = this.registeredBTInfos.putIfAbsent(info, agentBT);
                    if(agentBTFromMap != null) {
                    	agentBT = agentBTFromMap;
                    } else  if ( info.getInternalName().equals("_APPDYNAMICS_DEFAULT_TX_")){
                    	this.overFlowTxRegistered = true;
                    }
                    this.allRegisteredTransactions.add(agentBT);

    			    // Signals the agent that the set of transaction IDs has changed.
    			    agentDelegate.notifyTxInfoChange();

                }
            }
            if(logger.isDebugEnabled()) {
            	logger.debug("bt from controller converted:" + agentBT + " for " + name + " " + entryPointType);
            }
        }
		return agentBT;
	}
    
	@Override
    public AgentBusinessTransaction getRemoteRegistereredTransaction(long id, List<ComponentLink> componentLinks) {
    	return remoteRegisteredTransactions.get(new RegisteredBTInfo(id, componentLinks));
    }
    
    @Override
	public void removeTransaction(String transactionName, String entryType)  {
    	BTInfo excludedBTInfo = new BTInfo(transactionName, entryType, configChannel.getComponentID());
    	AgentBusinessTransaction registeredBT = this.registeredBTInfos.get(excludedBTInfo);
    	synchronized(this.registeredBTInfos) {
    		if (registeredBT != null) {
    			// BT is active.
                logger.info("removing excluded business transaction [" + excludedBTInfo + "]");
                this.registeredBTInfos.remove(excludedBTInfo);
                this.registeredTransactions.remove(registeredBT.getId());
                this.btConfigUpdateHandler.removeBTConfigs(registeredBT.getId());
                this.allRegisteredTransactions.remove(registeredBT);
                registeredBT.getPerformanceDataHolder().unregisterAggregators();
    		}
    		this.knownTransactions.remove(excludedBTInfo);
        }
        overflowingTransactions.clear();
    }

	@Override
	public AgentBusinessTransaction reportDiscoveredTransaction(
			String transactionName, DiscoveryNamingConfig discoveryConfig,
			String entryType, BusinessTransactionType businessTransactionType,
			long componentID) {
		return _reportDiscoveredTransaction(false, transactionName, discoveryConfig, entryType, businessTransactionType, componentID);
	}
	

    @Override
	public AgentBusinessTransaction reportPendingDiscoveredTransaction(String transactionName,
			DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID) {
		return _reportDiscoveredTransaction(true, transactionName, discoveryConfig, entryType, businessTransactionType, componentID);
	}
	
	/**
	 * Returns null for an empty name. An overflowing or blacklisted name is answered with the
	 * default overflow transaction. Any other name gets, or creates, its unregistered entry in the
	 * map chosen by isPendingBt.
	 */
	private AgentBusinessTransaction _reportDiscoveredTransaction(boolean isPendingBt, String transactionName,
			DiscoveryNamingConfig discoveryConfig, String entryType, BusinessTransactionType businessTransactionType, long componentID) {
		if(StringOperations.isEmpty(transactionName)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Transaction Name is empty for " + discoveryConfig + ", type " + entryType, new Exception());
			}
			return null;
		}
		MatchCriteria matchCriteria = new MatchCriteria();
		matchCriteria.setNamingConfig(discoveryConfig);
		BTInfo btInfo = new BTInfo(transactionName, entryType, componentID);
		// if this is an overflowing transaction
		if(isOverflowingTransaction(btInfo)) {
			return reportOverflowBT(transactionName, isPendingBt, businessTransactionType);
		} 
		return _getLocalBt(isPendingBt, btInfo, matchCriteria, entryType, transactionName, componentID);
	}

    /**
     * Returns the existing entry when one is present; otherwise it creates a transaction and
     * stores it under that map's lock.
     */
    private AgentBusinessTransaction _getLocalBt(boolean isPendingBt, BTInfo btInfo, MatchCriteria matchCriteria,
			String entryType, String transactionName, long componentID) {
    	// Pending and non-pending discoveries use separate maps, each with its own lock.
    	ADConcurrentHashMap<BTInfo,AgentBusinessTransaction> transactionMap = isPendingBt ? localPendingTransactions : localUnRegisteredTransactions;
    	AgentBusinessTransaction businessTransaction = transactionMap.get(btInfo);
    	if (businessTransaction==null ) {
    		synchronized(transactionMap) {	
	    		businessTransaction = new AgentBusinessTransaction(componentID, entryType, transactionName, matchCriteria, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), configChannel, percentileMethodProperty));
	    		transactionMap.put(btInfo, businessTransaction);
	    		if(AgentDebugEventSender.hasTransactionEventListeners) {
	         		AgentDebugEventSender.getInstance()
	         				.onEvent(new AgentDebugTransactionEvent("transaction_discovery",transactionName,entryType,false));
	         	}
    		}
    	}
		return businessTransaction;
	}

	

	@Override
	public void validatePendingBt(BTInfo btInfo) {
		validateOrFilterPendingBt(btInfo, true);
	}


	@Override
	public void filterPendingBt(BTInfo btInfo) {
		validateOrFilterPendingBt(btInfo, false);
	}
	
	/**
	 * Takes the entry out of the pending map under its lock. When validating, it then puts the
	 * entry into localUnRegisteredTransactions so the next registration cycle sends it; when
	 * filtering, the entry is simply discarded. A BTInfo that is not pending leaves both maps
	 * unchanged.
	 */
	private void validateOrFilterPendingBt(BTInfo btInfo, boolean validate) {
		AgentBusinessTransaction businessTransaction = null;
		synchronized(localPendingTransactions) {
			businessTransaction = localPendingTransactions.get(btInfo);
			if (businessTransaction!=null) {
				this.localPendingTransactions.remove(btInfo);
			}
		}
		if(validate) {
			if ( businessTransaction!=null ) {
				synchronized(localUnRegisteredTransactions) {
					this.localUnRegisteredTransactions.put(btInfo, businessTransaction);
				}
			}
		}
	}
	
    @Override
	public AgentBusinessTransaction reportCustomTransaction(String transactionName, String entryType,
			BusinessTransactionType businessTransactionType, long componentID) {

		if(StringOperations.isEmpty(transactionName)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Transaction Name is empty", new Exception());
			}
			return null;
		}
		MatchCriteria matchCriteria = new MatchCriteria();
		matchCriteria.setMatchRule(new CustomMatchPointDefinition(transactionName));
		

		BTInfo btInfo = new BTInfo(transactionName, entryType, componentID);
		// if this is an overflowing transaction
		if(isOverflowingTransaction(btInfo)) {
			return reportOverflowBT(transactionName, false, businessTransactionType);
		}
    	AgentBusinessTransaction businessTransaction = localUnRegisteredTransactions.get(btInfo);
    	if (businessTransaction==null ) {
    		synchronized(localUnRegisteredTransactions) {
    			businessTransaction = localUnRegisteredTransactions.get(btInfo);
    			if ( businessTransaction == null ) {
    				businessTransaction = new AgentBusinessTransaction(componentID, entryType, transactionName, matchCriteria, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), configChannel, percentileMethodProperty));
    				localUnRegisteredTransactions.put(btInfo, businessTransaction);
    	    		if(AgentDebugEventSender.hasTransactionEventListeners) {
    	         		AgentDebugEventSender.getInstance()
    	         				.onEvent(new AgentDebugTransactionEvent("transaction_discovery",transactionName,entryType,false));
    	         	}
    			}
    		}
    	}
		return businessTransaction;

	}

	/**
	 * Decides whether a report should be folded into the default transaction: true when the BTInfo
	 * is in the overflow map or the blacklist, both filled from controller responses. The reserved
	 * default name is exempt, which stops reportOverflowBT, itself a reporter of that name, from
	 * recursing.
	 */
	protected boolean isOverflowingTransaction(BTInfo btInfo) {
		// never consider default transaction to be overflow
		if(!btInfo.getInternalName().equals("_APPDYNAMICS_DEFAULT_TX_")) {
			boolean isOverflow = this.overflowingTransactions.containsKey(btInfo);
			if(isOverflow || this.blacklistedTransactions.containsKey(btInfo)) {
				if(logger.isDebugEnabled()) {
					if(isOverflow) {
						logger.debug("Overflow: " + btInfo.getInternalName() + "/" + btInfo.getType() + " is marked as default transaction. ");
					} else {
						logger.debug("Blacklisted: " + btInfo.getInternalName() + "/" + btInfo.getType() + " is marked as default transaction. ");
					}
				}
				return true;
			}				
		}
		return false;
	}

	@Override
	public AgentBusinessTransaction reportRemoteCustomTransaction(String transactionName, String entryType, long remoteCompID,
			List<ComponentLink> componentLinks) {
		if(StringOperations.isEmpty(transactionName)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Transaction Name is empty", new Exception());
			}
			return null;
		}
		MatchCriteria matchCriteria = new MatchCriteria();
		matchCriteria.setMatchRule(new CustomMatchPointDefinition(transactionName));

		BTInfo btInfo = new BTInfo(transactionName, entryType, remoteCompID, componentLinks);
		AgentBusinessTransaction businessTransaction = remoteUnRegisteredTransactions.get(btInfo);
		if (businessTransaction==null ) {
			synchronized(remoteUnRegisteredTransactions) {
				businessTransaction = remoteUnRegisteredTransactions.get(btInfo);
				if ( businessTransaction==null ) {
					businessTransaction = new AgentBusinessTransaction(remoteCompID, entryType, transactionName, matchCriteria, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), configChannel, percentileMethodProperty));
					try {
			    		remoteUnRegisteredTransactions.put(btInfo, businessTransaction);
					} catch(RuntimeException re) {
						// Check for Bounds Exceeded Problem, skip this BT, put it on the overflow
						if(re.getCause() instanceof BoundsExceededException) {
							// inform controller of overflow BT
							this.reportOverflowBT(transactionName, false, null);
							businessTransaction.setDoNotPropagate(true);
							return businessTransaction;
						}
						// If it's another exception, re throw
						else {
							// Any other runtime failure from the put propagates to the caller.
							throw re;
						}
					}
		    		if(AgentDebugEventSender.hasTransactionEventListeners) {
		         		AgentDebugEventSender.getInstance()
		         				.onEvent(new AgentDebugTransactionEvent("transaction_remote_discovery",transactionName,
		         						entryType,false));
		         	}
				}
			}
		}
		return businessTransaction;

	}

	@Override
	public AgentBusinessTransaction reportRemoteDiscoveredTransaction(String transactionName,
			DiscoveryNamingConfig discoveryConfig, String entryType, long remoteCompID, List<ComponentLink> componentLinks) {
		if(StringOperations.isEmpty(transactionName)) {
			if(logger.isDebugEnabled()) {
				logger.debug("Transaction Name is empty for " + discoveryConfig + ", type " + entryType, new Exception());
			}
			return null;
		}
		MatchCriteria matchCriteria = new MatchCriteria();
		matchCriteria.setNamingConfig(discoveryConfig);

		BTInfo btInfo = new BTInfo(transactionName, entryType, remoteCompID, componentLinks);
		AgentBusinessTransaction businessTransaction = remoteUnRegisteredTransactions.get(btInfo);
		if (businessTransaction==null ) {
			synchronized(remoteUnRegisteredTransactions) {
				businessTransaction = remoteUnRegisteredTransactions.get(btInfo);
				if ( businessTransaction==null ) {
					businessTransaction = new AgentBusinessTransaction(remoteCompID, entryType, transactionName, matchCriteria, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), configChannel, percentileMethodProperty));
					try {
			    		remoteUnRegisteredTransactions.put(btInfo, businessTransaction);
					} catch(RuntimeException re) {
						// Check for Bounds Exceeded Problem, skip this BT, put it on the overflow
						if(re.getCause() instanceof BoundsExceededException) {
							// inform controller of overflow BT
							businessTransaction = this.reportOverflowBT(transactionName, false, null);
							// On this path, the overflow transaction returned by reportOverflowBT
							// replaces the new object and is flagged do-not-propagate before it is
							// returned.
							businessTransaction.setDoNotPropagate(true);
							return businessTransaction;
						}
						// If it's another exception, re throw
						else {
							throw re;
						}
					}
		    		if(AgentDebugEventSender.hasTransactionEventListeners) {
		         		AgentDebugEventSender.getInstance()
		         				.onEvent(new AgentDebugTransactionEvent("transaction_remote_discovery",transactionName,entryType,false));
		         	}
				}
			}
		}
		return businessTransaction;
	}

	/**
	 * Inserts a registered remote transaction under the map lock and returns it, or returns null
	 * if the key is already present. The stored key is a new RegisteredBTInfo built from the
	 * caller's instance.
	 */
	private AgentBusinessTransaction _reportRemoteRegisteredTransaction(AgentBusinessTransaction businessTransaction, RegisteredBTInfo rbtInfo) {
		RegisteredBTInfo clonedRegisteredBTInfo = new RegisteredBTInfo(rbtInfo); // clone the one used in the caller's context
		synchronized(remoteRegisteredTransactions) {
			if(remoteRegisteredTransactions.get(clonedRegisteredBTInfo) != null) {
				return null; // This was possible due to someone else registered it through another request.
			}
			remoteRegisteredTransactions.put(clonedRegisteredBTInfo, businessTransaction);
		}
		// Adding to allRegisteredTransactions and applying cached config happen outside the lock,
		// and only after this call won the insert.
		allRegisteredTransactions.add(businessTransaction);
		this.btConfigUpdateHandler.updateBtFromCachedConfig(businessTransaction, businessTransaction.getId()); // try to register callgraph if we have previous config.
	    if(AgentDebugEventSender.hasTransactionEventListeners) {
     		AgentDebugEventSender.getInstance()
     			.onEvent(new AgentDebugTransactionEvent("transaction_remote_discovery",
     					businessTransaction.getInternalName(),
     					businessTransaction.getEntryPointType(),false,
     					businessTransaction.getId()));
     	}
		return businessTransaction;
	}
	
	@Override
	public AgentBusinessTransaction reportOverflowBT(String btName, boolean isPendingBT, BusinessTransactionType type) {
		BusinessTransactionType actualType = type;
			
		if (! this.btOverflowCounter.isWithinBTOverflowLimits()) {
			btName = "Overflow Limit Reached";
			actualType = agentDelegate.getOverflowBTType();
		}
		// A null type, which the remote report paths pass, also falls back to the agent's overflow
		// type.
		if(actualType == null) {
			actualType = agentDelegate.getOverflowBTType();
		}		
		this.btOverflowCounter.incrementBTOverflowCount(btName, actualType);

		String entryPointType = agentDelegate.getOverflowEntryPointType();
		// getRegisteredTransaction converts a known ID only while under the limit or in lockdown,
		// so the direct findKnownTransaction call covers the default transaction once the limit is
		// reached.
		AgentBusinessTransaction overflowBT = this.getRegisteredTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType, null);
		if (overflowBT == null) {
			overflowBT = this.findKnownTransaction("_APPDYNAMICS_DEFAULT_TX_", entryPointType,null, null);
			if (overflowBT == null) {
				if (isPendingBT) {
					overflowBT = this.reportPendingDiscoveredTransaction("_APPDYNAMICS_DEFAULT_TX_", null, entryPointType, actualType, configChannel.getComponentID());
				} else {
					overflowBT = this.reportDiscoveredTransaction("_APPDYNAMICS_DEFAULT_TX_", null, entryPointType, actualType, configChannel.getComponentID());
				}
			}
		}
		return overflowBT;
		
	}
	
	@Override
	public AgentBusinessTransaction reportRemoteRegisteredTransaction(long id, List<ComponentLink> componentLinks) {
		RegisteredBTInfo rbtInfo = new RegisteredBTInfo(id, componentLinks);
		AgentBusinessTransaction businessTransaction = remoteRegisteredTransactions.get(rbtInfo);
		if (businessTransaction==null ) {
			businessTransaction = new AgentBusinessTransaction(id, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), id, configChannel, percentileMethodProperty));
			final AgentBusinessTransaction registered = _reportRemoteRegisteredTransaction(businessTransaction, rbtInfo);
			if (registered!=null) {
				registered.setCallerChain(componentLinks);
				registered.getPerformanceDataHolder().initAggregators(componentLinks);
				this.thresholdCalculator.calculateThresholds(registered);
				return registered;
			} else {
				return remoteRegisteredTransactions.get(rbtInfo);
			}
		}
		return businessTransaction;
	}
	
	@Override
	public void reportEUMCanEnabled(long id) {
    	if(discoveredEUMTransactions.containsKey(id)) {
    		return;
    	}
    	discoveredEUMTransactions.putIfAbsent(id, new ADBoolean(Boolean.FALSE));
	}
	
    @Override
	public ExitCallRegistry getExitCallRegistry() {
		return exitCallRegistry;
	}

	@Override
	public BackendRegistrationDelegate getBackendRegistrationDelegate() {
		return backendRegistrationDelegate;
	}

	@Override
	public FederationMetadataRegistrationDelegate getMetadataRegistrationDelegate() {
		return metadataRegistrationDelegate;
	}

	@Override
	public void registerTransactions() {
		try {
			_registerTransactions();
		} catch(Throwable t) {
			logger.warn("Error in registering transaction with controller in sync api", t);
		}
	}
	/**
	 * Registers all transactions currently discovered
	 * with the Controller if necessary.
	 */
	private synchronized void _registerTransactions() {

		if(!this.configChannel.isControllerCommunicationActive()) {
			logger.debug("config channel is not initialized");
			return;
		}
		
		if(!this.btDataRequest) {
			if(logger.isDebugEnabled()) {
				logger.debug("BT Data Request to controller is disabled");
			}
			return;
		}
		List<BusinessTransaction> transactionsToRegister = new ArrayList<BusinessTransaction>();
		// Pending transactions are not sent; only the two unregistered maps feed the request.
		ADIterator<AgentBusinessTransaction> it = localUnRegisteredTransactions.valuesIterator();
		while(it.hasNext()) {
			AgentBusinessTransaction bt = it.next();
			transactionsToRegister.add(bt.toDTO());
		}
		
		it = remoteUnRegisteredTransactions.valuesIterator();
		while(it.hasNext()) {
			AgentBusinessTransaction bt = it.next();
			transactionsToRegister.add(bt.toDTO());
		}
		
    	long[] eumCanEnableArray = getEUMTransactionsToEnable();
		
		// Backends, self resolutions and federation metadata also count as work, so a cycle may
		// call the controller with an empty transaction list.
		if(isNoMoreTransactionToRegister(transactionsToRegister, eumCanEnableArray)) { // nothing to register
			if(logger.isTraceEnabled()){
                logger.trace("No Transactions, exits, self resolutions or eum transactions to register");
            }
			return;
		}

		try {
    		BTRegistrationResponseObject responseObject = this.restRequestHelper.registerWithController(transactionsToRegister, eumCanEnableArray);
    		// A null response leaves everything, the EUM flags included, untouched for the next
    		// cycle.
    		if(responseObject == null) {
    			return;
    		}
    		
    		// Every EUM ID that was sent is marked accepted as soon as any response arrives, so it
    		// is not resent.
    		for (long eumCanEnableRegistered : eumCanEnableArray) {
    			this.discoveredEUMTransactions.put(eumCanEnableRegistered, new ADBoolean(Boolean.TRUE));
    		}
    		
    		// if there was BT information sent to the controller
    		if (!transactionsToRegister.isEmpty()) {
	    		// check for transactions that overflowed on controller
    			Collection<BusinessTransaction> unregisteredTransactions = responseObject.getUnregisteredTransactions();
	    		// A response to a request that carried transactions rebuilds the overflow map. A
	    		// non-empty refused list replaces the map; an empty one clears it, so those names
	    		// are treated as new discoveries again.
	    		if(unregisteredTransactions != null && unregisteredTransactions.size() > 0) {
	    			addToOverflowingTransactions(unregisteredTransactions);
	    		} else {
	    			// if we don't have any unregisted transactions, just clear everything
	    			this.overflowingTransactions.clear();
	    		}
	    		
	    		// check for transactions that were rejected on controller due to naming violation or null entryPointType, etc.
	    		Collection<BusinessTransaction> invalidTransactions = responseObject.getInvalidTransactions();
	    		// Blacklisted entries are removed from the unregistered maps and their data
	    		// holders purged; later reports of them go to the default transaction.
	    		if(invalidTransactions != null && invalidTransactions.size() > 0) {
	    			_blacklistTransactions(invalidTransactions);
	    		}
	    		
	    		// Register the transaction IDs
	    		Collection<BusinessTransaction> transactions = responseObject.getRegisteredTransactions();
	    		if(transactions != null && transactions.size() > 0) {
	    			// The controller's list drops IDs of zero or less. The request list keeps
	    			// every entry and is used only to tell a transaction that was never sent from
	    			// one the controller refused.
	    			Map<BTInfo,AgentBusinessTransaction> registeredBTs = createBTMap(transactions, false);
	    			Map<BTInfo,AgentBusinessTransaction> transactionsToRegisterMap = createBTMap(transactionsToRegister, true);

	    			List<String> txNames = _setTransactionIDs(registeredBTs, transactionsToRegisterMap);
	    			btLogger.clearRegisteredNames(txNames);
	    			// Any successful registration ends delayed mode. The flag must be cleared
	    			// before setBtRegistrationInterval is called, because that setter reschedules
	    			// only outside delayed mode.
	    			if(delayedRegistrationMode) {
	    				// undo any delayed mode
	    				delayedRegistrationMode = false;
	    				retryCount = 0;
	    				setBtRegistrationInterval(btRegistrationInterval);
	    			}
	    		} else {
	    			// reschedule with frequency set to delayed if we keep retrying MAX_RETRIES times
	    			++retryCount;
	    			// Example: while the controller reports unregistered names, responses 1 to 9
	    			// that register nothing only log, and the 10th switches to the delayed
	    			// interval, 300 seconds by default. Without unregistered names, the switch
	    			// happens on the first such response.
	    			boolean hasUnregisteredTransactions = responseObject.getUnregisteredTransactions() != null && responseObject.getUnregisteredTransactions().size() > 0;
	    			if (retryCount < MAX_RETRIES && hasUnregisteredTransactions) {
	    				logger.info("Registered Transactions list in BT registration response is empty, controller may have reached maximum Business Transaction Limit. You may exclude Business Transactions in BT Dashboard to allow new BTs to register");
	    			} else {
	    				// switch from normal to delayed mode
	    				if(!delayedRegistrationMode) {
	    		    		// The task is cancelled and replaced, and the flag set, only on
	    		    		// entering delayed mode; further empty responses in delayed mode
	    		    		// change nothing but the counter.
	    		    		this.btRegistration.cancel(false);
	    		    		logger.info("Maximum retry limit reached, changing BT registration frequency to [" + btRegistrationDelayedInterval + "] seconds");
	    		    		this.btRegistration = schedulerManager.getBtRegistration().scheduleWithFixedDelay(new RegisterTask(this, logger), btRegistrationDelayedInterval, btRegistrationDelayedInterval, 
	    		    					   AgentTimeUnit.SECONDS);
	    		    		delayedRegistrationMode = true;
	    				}
	    			}
	    		}
	    		// Notify of the transaction info change regardless of the registered transactions response
	    		agentDelegate.notifyTxInfoChange();
    		}
    		
    		// Send the backend registration data
    		this.backendRegistrationDelegate.processResponse(responseObject);
    		
    		// Backend and metadata results are processed for every non-null response, whether or
    		// not it carried transactions.
    		if(this.metadataRegistrationDelegate != null) {
    			this.metadataRegistrationDelegate.processResponse(responseObject);
    		}
		} catch (Exception e) {
			// Any exception from the call or from response handling is logged; unregistered
			// entries that were not yet moved stay in place for the next cycle.
			logger.warn("Could not register transactions", e);
		}
	}
	
	/**
	 * True only when there are no transactions, no backends to register, no pending self
	 * resolutions (plain or federated), no EUM IDs and no unregistered metadata. A missing
	 * metadata delegate counts as nothing to register.
	 */
	private boolean isNoMoreTransactionToRegister(List<BusinessTransaction> transactionsToRegister,	long[] eumCanEnableArray) {
		boolean noExitCall = !exitCallRegistry.hasBackendsToRegister()
				&& exitCallRegistry.getPendingSelfBackendResolutions().size() == 0 
				&& exitCallRegistry.getPendingSelfFederatedBackendResolutions().size() == 0;
		boolean noEumToEnable = eumCanEnableArray.length == 0;
		boolean noMetadataToRegister = metadataRegistrationDelegate == null || ! metadataRegistrationDelegate.hasUnregisteredItems();
		return transactionsToRegister.size() == 0 && noExitCall && noEumToEnable && noMetadataToRegister;
	}

	/**
	 * Each invalid transaction is keyed by its own component ID, stored with an empty-string
	 * placeholder value so the map acts as a set, and purged from the unregistered maps.
	 */
	private void _blacklistTransactions(Collection<BusinessTransaction> invalidTransactions) {
    	for (BusinessTransaction transaction : invalidTransactions) {
    		logger.info("Invalid transaction: " + transaction.getInternalName() + " " + transaction.getEntryPointTypeString());
    		BTInfo btInfo = new BTInfo(transaction.getInternalName(), transaction.getEntryPointTypeString(), transaction.getComponentId());
    		// put transaction in blacklist, so the same won't be reported
    		this.blacklistedTransactions.put(btInfo, "");
    		purgeAggregators(btInfo);
    	}
	}
	
    @Override
	public Collection<BTInfo> getBlackListedTransactions() {
		return this.blacklistedTransactions.getAllKeys();
	}

    @Override
    public void clearBlackListedTransactions() {
    	// After clearing, previously blacklisted names are reported as new discoveries and sent to
    	// the controller again.
    	this.blacklistedTransactions.clear();
    }
    
	/**
	 * Replaces the whole overflow set with the given list, so names missing from the list stop
	 * counting as overflow. Each listed transaction's unregistered entries are purged.
	 */
	protected void addToOverflowingTransactions(Collection<BusinessTransaction> list) {
		this.overflowingTransactions.clear();
		for (BusinessTransaction transaction : list) {
			logger.info("overflow transaction: " + transaction.getInternalName() + " " + transaction.getEntryPointTypeString());
			BTInfo info = new BTInfo(transaction.getInternalName(), transaction.getEntryPointTypeString(), transaction.getComponentId());
			this.overflowingTransactions.put(info, "");
			purgeAggregators(info);
		}
	}

	/**
	 * Removes the BTInfo from both the local and the remote unregistered map, whichever holds it,
	 * and purges the data holder of each transaction removed.
	 */
	private void purgeAggregators(BTInfo info) {
		AgentBusinessTransaction localAgentBT = this.localUnRegisteredTransactions.remove(info);
		AgentBusinessTransaction remoteAgentBT = this.remoteUnRegisteredTransactions.remove(info);
		// purge aggregator if any !
   		if(null != localAgentBT) {
   			localAgentBT.getPerformanceDataHolder().purge();
   		}
   		if(null != remoteAgentBT) {
   			remoteAgentBT.getPerformanceDataHolder().purge();
   		}
	}
	
	/**
	 * Collects the EUM IDs whose flag is still false. It returns an empty array, never null, when
	 * there are none, and isNoMoreTransactionToRegister relies on that array length.
	 */
	private long[] getEUMTransactionsToEnable() {
    	List<Long> list = null;
    	ADIterator<Long> it = this.discoveredEUMTransactions.keySetIterator();
    	//ids from the eum script tag, we have canEnable flag to determine if config is enabled
    	while(it.hasNext()) {
    		Long aLong = it.next();
    		if(!this.discoveredEUMTransactions.get(aLong).get()) {
    			if(list == null) {
    				list = new ArrayList<Long>();
    			}
    			list.add(aLong);
    		}
    	}
    	if(list != null) {
    	    return CollectionHelper.collectionToLongArray(list);
    	}
    	return (new long[0]);
	}

	@Override
	public void setTransactions(Collection<BusinessTransaction> allKnownTransactions) {
		// Calculate the mapping of BT Info to transaction ID
		HashMap<BTInfo, ADLong> l_knownTransactions = new HashMap<BTInfo,ADLong>();
		for (BusinessTransaction knownTx : allKnownTransactions) {
			if(knownTx.getComponentId() == this.configChannel.getComponentID()) {
    			// Convert to BTInfo
    			BTInfo info = new BTInfo( knownTx.getInternalName(), knownTx.getEntryPointTypeString(), knownTx.getComponentId());
    			if (knownTx.getId() > 0) {
    				// If the list holds the same name and type twice, the later ID overwrites the
    				// earlier one in this map.
    				l_knownTransactions.put(info, new ADLong(knownTx.getId()));
    			} else {
    				logger.warn("Transaction ID from controller is invalid for bt = [" + knownTx.getInternalName() + "] id = [" + knownTx.getId() + "]");
    			}
			}
		}
		
		// Wipe all known transactions and insert new transactions
		BoundedConcurrentHashMap<BTInfo,ADLong> newKnownTransactions = createNewKnownTransactionsMap();
		newKnownTransactions.putAll(l_knownTransactions);
		this.knownTransactions = newKnownTransactions;
		if (logger.isDebugEnabled()) {
			logger.debug("New set of tx: " + this.knownTransactions);
		}
	}

	/**
	 * Walks both unregistered maps against the controller's registered list. A match receives the
	 * controller's ID, leaves its unregistered map and is registered; a miss stays in place for
	 * the next cycle. Returns the internal names of the local transactions that were registered,
	 * for the BT logger.
	 */
	private List<String> _setTransactionIDs(Map<BTInfo,AgentBusinessTransaction> registeredBTs, Map<BTInfo,AgentBusinessTransaction> transactionsToRegisterMap) {
		List<String> registeredTransactionNames = new ArrayList<String>();

		/*
		 * Local Transactions
		 */
		ADIterator<BTInfo> it = localUnRegisteredTransactions.keySetIterator();
        while(it.hasNext()){
    		BTInfo unregisteredInfo = it.next();
    		AgentBusinessTransaction registeredBT = registeredBTs.get(unregisteredInfo);
       		// A miss is logged at info only when the transaction was part of this request, meaning
       		// the controller refused it; otherwise it was added after the request was built.
       		if(registeredBT == null) {
        		if(AgentDebugEventSender.hasTransactionEventListeners) {
             		AgentDebugEventSender.getInstance()
             				.onEvent(new AgentDebugTransactionEvent("transaction_failed_registration",unregisteredInfo.getInternalName(),
             						unregisteredInfo.getType(),false));
             	}
        		if(transactionsToRegisterMap.get(unregisteredInfo) == null) {
        			logger.debug("BusinessTransaction [" + unregisteredInfo + "] not sent to controller for registration yet !");
        		} else {
        			logger.info("BusinessTransaction [" + unregisteredInfo + "] was not registered by controller, controller max bt limit may have been reached !");
        		}
    		}
    		else {
        		if(AgentDebugEventSender.hasTransactionEventListeners) {
         			AgentDebugEventSender.getInstance()
         			.onEvent(new AgentDebugTransactionEvent("transaction_registered",registeredBT.getInternalName(),
         					registeredBT.getEntryPointType(),false,registeredBT.getId()));
         		}
        		// The object in the unregistered map, not the one built from the DTO, receives the
        		// ID, because it is the object the report methods already returned to callers.
        		AgentBusinessTransaction unregisteredBT = localUnRegisteredTransactions.get(unregisteredInfo);
        		long btID = registeredBT.getId();
        		unregisteredBT.setId(btID);
        		logger.info("Registered BT Name[" + unregisteredBT.getInternalName() 
        				+ "], Id[" + btID + "]");
        		registeredTransactionNames.add(unregisteredBT.getInternalName());
        		localUnRegisteredTransactions.remove(unregisteredInfo);

    			// Register the transaction registered with the Controller

        		// Some BTs may be duplicated due to dynamic resolution of the BT info.
        		final AgentBusinessTransaction existingRegisteredBT = registeredTransactions.get(btID);
        		// When two BTInfos resolve to the same ID, the second is mapped onto the first
        		// object. The newer object then gets neither counters nor cached config, and only
        		// the first is counted.
        		if ( existingRegisteredBT!=null ){
        			registeredBTInfos.put(unregisteredInfo, existingRegisteredBT);
        			logger.info( unregisteredInfo+" will be tracked as "+existingRegisteredBT);
        		} else {
	    			registeredBTInfos.put(unregisteredInfo, unregisteredBT);
	    			this.registeredTransactions.put(btID, unregisteredBT);
            		this.allRegisteredTransactions.add(unregisteredBT);
            		
            		unregisteredBT.getPerformanceDataHolder().registerBTCounters(btID);
            		this.btConfigUpdateHandler.updateBtFromCachedConfig(unregisteredBT, btID);
            		
        		}
        		// Marks the default transaction as registered, so registeredTransactionsSize
        		// excludes it.
        		if ( unregisteredInfo.getInternalName().equals("_APPDYNAMICS_DEFAULT_TX_")){
            		this.overFlowTxRegistered = true;
            	}
   
    		}
        }
        
        /*
         * Remote Transactions
         */
        it = remoteUnRegisteredTransactions.keySetIterator();
        while(it.hasNext()){
    		BTInfo unregisteredInfo = it.next();
     		AgentBusinessTransaction registeredBT = registeredBTs.get(unregisteredInfo);
       		if(registeredBT == null) {
        		if(AgentDebugEventSender.hasTransactionEventListeners) {
             		AgentDebugEventSender.getInstance()
             				.onEvent(new AgentDebugTransactionEvent("transaction_failed_registration",unregisteredInfo.getInternalName(),
             						unregisteredInfo.getType(),false));
             	}
        		logger.info("Remote Business Transaction [" + unregisteredInfo + "] was not registered by controller !");
    		}
    		else {
        		if(AgentDebugEventSender.hasTransactionEventListeners) {
         			AgentDebugEventSender.getInstance()
         			.onEvent(new AgentDebugTransactionEvent("transaction_registered",registeredBT.getInternalName(),
         					registeredBT.getEntryPointType(),false,registeredBT.getId()));
         		}
        		AgentBusinessTransaction unregisteredBT = remoteUnRegisteredTransactions.get(unregisteredInfo);
        		long btID = registeredBT.getId();
        		unregisteredBT.setId(btID);
        		
        		remoteUnRegisteredTransactions.remove(unregisteredInfo);
        		// Remote registrations are keyed by the ID together with the component links the
        		// transaction was reported with.
        		RegisteredBTInfo rbtInfo = new RegisteredBTInfo(btID, unregisteredInfo.getComponentLinks());

        		AgentBusinessTransaction btInRemoteRegMap = remoteRegisteredTransactions.get(rbtInfo);
        		// If another request already registered this ID and chain, the just-promoted
        		// object is dropped and its data holder purged. Otherwise it is inserted and its
        		// counters registered.
        		if(btInRemoteRegMap == null) {
        			AgentBusinessTransaction added = this._reportRemoteRegisteredTransaction(unregisteredBT, rbtInfo);
        			if(added != null) {
        				logger.info("Registering metrics for BT [" + unregisteredBT.getInternalName() + "] from remote-unregistered.");
        				added.getPerformanceDataHolder().registerBTCounters(unregisteredBT.getId());
        			} else {
        				logger.info("BT [" + unregisteredBT.getInternalName() + "] is already registered.");
        			}
        		} else {
        			logger.info("BT [" + unregisteredBT.getInternalName() + "] is registered through another request. Drop.");
                    unregisteredBT.getPerformanceDataHolder().purge();
        		}
    		}
        }
        // Remote transaction names are not included in the returned list.
        return registeredTransactionNames;
    }
    
    /**
     * Turns DTOs into a BTInfo-keyed map, giving each entry a fresh data holder. With zeroOk
     * false, used for the controller's reply, IDs of zero or less are skipped; with zeroOk true,
     * every entry is kept.
     */
    private Map<BTInfo,AgentBusinessTransaction> createBTMap(Collection<BusinessTransaction> registeredBTs, boolean zeroOk) {
    	Map<BTInfo,AgentBusinessTransaction> registeredMap = CollectionHelper.createHashMap();
		for (Iterator<BusinessTransaction> iterator = registeredBTs.iterator(); iterator.hasNext();) {
			BusinessTransaction bt = iterator.next();
    		// never register BT with id == 0
			if (!zeroOk && bt.getId() <= 0) {
				logger.error("Ignoring transaction from controller: " + bt.getId() + " " + bt.getInternalName() + " "+ bt.getEntryPointTypeString());
				continue;
			}
			BTInfo btInfo = new BTInfo(bt.getInternalName(), bt.getEntryPointTypeString(), bt.getComponentId());
			registeredMap.put(btInfo, AgentBusinessTransaction.convertFromDTO(bt, agentDelegate.createBTPerfDataHolder(metricHandler.getAggregatorFactory(), bt.getId(), configChannel, percentileMethodProperty)));
		}
		return registeredMap;

    }

	@Override
	public int unregisteredTransactionsSize() {
		// Counts only local unregistered transactions; pending and remote ones do not count
		// against the limit.
		return this.localUnRegisteredTransactions.fastApproximateSize();
	}

	@Override
	public int registeredTransactionsSize() {
		// Example: 51 entries, including the registered default transaction, report 50, so the
		// default transaction never takes up a slot under the limit.
		if (overFlowTxRegistered){
			return this.registeredTransactions.fastApproximateSize() -1;
		}
		return this.registeredTransactions.fastApproximateSize();
	}

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ABusinessTransactionRegistry#getBusinessTransactionForID(java.lang.Long)
     */
    @Override
    public AgentBusinessTransaction getBusinessTransactionForID(Long id) {
        return this.registeredTransactions.get(id);
    }
    
    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ABusinessTransactionRegistry#getAllBusinessTransactionIDs()
     */
    @Override
    public Collection<Long> getAllBusinessTransactionIDs() {
        return this.registeredTransactions.getAllKeys();
    }

	@Override
	public void setBTDataRequest(boolean btDataRequest) {
		// Read at the start of each registration cycle; false stops all requests until it is set
		// back to true.
		this.btDataRequest = btDataRequest;
	}
	
	@Override
	public int getTransactionLimit() {
		return this.maxTransactions.get();
	}
	
	@Override
	public boolean isTransactionLimitReached() {
		// Registered plus local unregistered, checked against the limit; for example, 45 + 5 with
		// a limit of 50 counts as reached. This is always the exact negation of
		// isTransactionUnderLimit.
		return ( (this.registeredTransactionsSize() + this.unregisteredTransactionsSize()) >= getTransactionLimit());
	}

	@Override
	public boolean isTransactionUnderLimit() {
		return ( (this.registeredTransactionsSize() + this.unregisteredTransactionsSize()) < getTransactionLimit());
	}

	@Override
	public boolean isBTLockdownInEffect() {
		return this.btLockdownInEffect.get();
	}

	@Override
	public void setBTLockdownInEffect(boolean value) {
		// getAndSet makes the change atomic, and a message is logged only when the value actually
		// changes.
		boolean oldValue = this.btLockdownInEffect.getAndSet(value);
		if(oldValue != value) {
			logger.info(String.format("BTLockdown changed from %b to %b", oldValue, value));
		}
	}
	
	/**
	 * Sets the bound of remoteUnRegisteredTransactions, the map whose overflow the remote report
	 * methods catch.
	 */
	protected void _setUnRegisteredTransactionBound(int unregisteredTxMap) {
		((BoundedConcurrentHashMap<BTInfo,AgentBusinessTransaction>)remoteUnRegisteredTransactions).setNewUpperBound(unregisteredTxMap);
	}
}
