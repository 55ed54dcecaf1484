/*
 * Applies each configuration response from the controller to the agent's transaction-monitoring
 * subsystems, and reports back which version of each configuration section the agent holds.
 * serviceConfigChanged is the entry point for a response. It parses the transaction-definition
 * XML, writes it to the local file and reconfigures the entry point delegates, then hands each
 * remaining section to its owner in a fixed order. Owners include the BT registry, data gatherers,
 * info points, exit rules, error processors, service endpoints and several transaction-monitor
 * settings. Most sections that are applied record their controller timestamp in a field.
 * updateAppAgentConfigurationRequest copies those fields into the next outgoing request, or sends
 * -1 for every section when a full refresh is requested. State shared across calls is those
 * timestamps, the latest stall configuration and a one-shot flag marking the first full refresh.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.util.TransactionsConfigOperator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.InjectionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.ExitPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointTypeHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.AnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.LogAnalyticsConfig;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.FederationFriendsConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAppAgentControllerConfigurationRequest;
import com.fenvetra.ee.util.collections.ArrayUtilsHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.xml.XMLParseUtility;
import com.fenvetra.ee.util.xml.XMLWriter;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TransactionConfigChannel implements IServiceConfigListener
{
    /**
     * The logger sits under a CONFIG category name rather than this class's own package, so its
     * level is set through that category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.TransactionConfigChannel");


    /**
     * The most recent time stamp from the controller.
     */
    private long txDefinitionTimeStamp = -1;
    /**
     * Each timestamp below starts at -1, the same value a full refresh request sends for every
     * section, so a new channel reports the same values as a full refresh. Most are overwritten
     * whenever their section arrives. The async and service endpoint timestamps are also compared
     * first, to decide whether to apply at all.
     */
    private long slaConfigTimestamp = -1;
    private long nonOriginatingSLATimestamp = -1;
    private long gathererConfigTimestamp = -1;
    private long infoPointConfigTimestamp = -1;
    private long exitPointConfigTimestamp = -1;
    /**
     * Unlike most timestamps here, this one also gates work: setAsyncConfigs passes the async
     * configs to the transaction monitor only when the incoming timestamp differs from this value.
     */
    private long async2ConfigTimestamp = -1;
    private long backgroundTransactionsConfigTimestamp = -1;
    /**
     * updateServiceEndpointConfigs compares this with the controller's service endpoint timestamp,
     * and pushes definitions and match configs only when the two differ.
     */
    private long serviceEndpointDefinitionsTimestamp = -1;
    /**
     * Sent to the controller as the business transactions timestamp, and set only when a response
     * carries the full list of known BTs.
     */
    private long knownTransactionsTimestamp = -1;
    private long analyticsEnabledBTConfigTimestamp = -1;
    private long logGuidInjectionConfigTimestamp = -1;
    private long analyticsConfigTimestamp = -1;
    /**
     * Updated only when the monitoring service supports federated correlation, so without that
     * support it stays at -1 for the life of the channel.
     */
    private long federationConfigTimestamp = -1;

    private final InfoPointRuleApplier infoPointRuleApplier;
    private final ExitPointRuleApplier exitPointRuleApplier;
    private final DataGathererConfiguration gathererConfig;
    /**
     * Holds the most recent non-null stall configuration. It starts empty, and a response with no
     * stall configuration leaves the previous one in place.
     */
    private final IAgentAtomicReference<StallConfiguration> stallConfig;
    private final IAgentDelegate agentDelegate;
    private final BCIFixerService bciFixerService;
    private final CrossAppMetricPropertyListener crossAppMetricPropertyListener;
    /**
     * Dagger's Lazy defers creating the monitoring service until the first get(), and every later
     * get() returns that same instance.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;
    private final IConfigManager configManager;
    private final IServiceEndpointRegistry serviceEndpointRegistry;
    private final BTConfigUpdateHandler btConfigUpdateHandler;
    /**
     * Starts false and is flipped to true by the first full-config response only, which lets the
     * blacklist be cleared exactly once.
     */
    private final AgentAtomicBooleanImpl isReceivedFirstFullConfigRefresh = new AgentAtomicBooleanImpl(false);



    /**
     * Only stallConfig is created here; every other collaborator is injected. The service endpoint
     * registry is injected as the concrete class but kept through its interface.
     */
    @Inject
    public TransactionConfigChannel(Lazy<TransactionMonitoringService> tms, InfoPointRuleApplier infoPointRuleApplier,
                                    ExitPointRuleApplier exitPointRuleApplier, IConfigManager configManager,
                                    DataGathererConfiguration dataGathererConfiguration, IAgentDelegate agentDelegate,
                                    BTConfigUpdateHandler btConfigUpdateHandler,
                                    BCIFixerService bciFixerService,
                                    CrossAppMetricPropertyListener crossAppMetricPropertyListener,
                                    ServiceEndpointRegistry serviceEndpointRegistry)
    {
        this.transactionMonitoringService = tms;
        this.infoPointRuleApplier = infoPointRuleApplier;
        this.exitPointRuleApplier = exitPointRuleApplier;
        this.gathererConfig = dataGathererConfiguration;
        this.stallConfig = new AgentAtomicReferenceImpl<>();
        this.configManager = configManager;
        this.agentDelegate = agentDelegate;
        this.btConfigUpdateHandler = btConfigUpdateHandler;
        this.bciFixerService = bciFixerService;
        this.crossAppMetricPropertyListener = crossAppMetricPropertyListener;
        this.serviceEndpointRegistry = serviceEndpointRegistry;
    }

    private int getFullConfigRequestsCount()
    {
        return this.configManager.getIConfigChannel().getFullConfigRequestsCount();
    }
      

    /**
     * Goes through the lazy monitoring service on each call and returns whatever monitor instance
     * it currently exposes.
     */
    private TransactionMonitor getTransactionMonitor()
    {
        return this.transactionMonitoringService.get().getTransactionMonitorInstance();
    }
    
    /**
     * Fills the outgoing request with one timestamp per configuration section. For example, if the
     * last applied BT config carried timestamp 500, an incremental request sends 500, while a full
     * refresh request sends -1 for every section.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest)
    {
        boolean isFullConfigUpdateRequested = appAgentConfigRequest.isFullConfigUpdateRequested();

        // The full-refresh branch changes only the request. The stored fields keep their values
        // until the matching sections of the response are applied.
        if(isFullConfigUpdateRequested)
        {
            if(logger.isTraceEnabled())
                logger.trace("Full config update requested, setting timestamps for appagent configuration request - [-1]");
            appAgentConfigRequest.setTransactionConfigurationTimeStamp(-1);   
            appAgentConfigRequest.setBTConfigTimestamp(-1);
            appAgentConfigRequest.setBTConfigNonOriginatingTimestamp(-1);
            appAgentConfigRequest.setDataGathererConfigTimestamp(-1);
            appAgentConfigRequest.setInfoPointGathererConfigTimestamp(-1);
            appAgentConfigRequest.setCustomExitPointDefTimestamp(-1);
            appAgentConfigRequest.setBackgroundTransactionsTimestamp(-1);
            appAgentConfigRequest.setServiceEndPointConfigurationsTimeStamp(-1);
            appAgentConfigRequest.setAnalyticsEnabledBTsTimestamp(-1);
            appAgentConfigRequest.setLogGuidInjectionTimestamp(-1);
            appAgentConfigRequest.setAnalyticsConfigTimestamp(-1);
            appAgentConfigRequest.setFederationConfigTimestamp(-1);
            appAgentConfigRequest.setAsyncTransactionConfigChangeTimeStamp(-1);
            appAgentConfigRequest.setBusinessTransactionsTimestamp(-1);
        }
        else {
            if(logger.isTraceEnabled())
            {
                logger.trace("Setting timestamp for appagent configuration request - TXN Def ["+txDefinitionTimeStamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - BT Config["+slaConfigTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - DG Config["+ gathererConfigTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - IP Config["+infoPointConfigTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - Service End Points["+serviceEndpointDefinitionsTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - Analytics Enabled BT Config["+analyticsEnabledBTConfigTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - Log guid injection Config["+logGuidInjectionConfigTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - Analytics Config["+analyticsConfigTimestamp+"]");
                logger.trace("Setting timestamp for appagent configuration request - Federation Config["+federationConfigTimestamp+"]");
            }
            
            appAgentConfigRequest.setTransactionConfigurationTimeStamp(txDefinitionTimeStamp);   
            appAgentConfigRequest.setBTConfigTimestamp(slaConfigTimestamp);
            appAgentConfigRequest.setBTConfigNonOriginatingTimestamp(nonOriginatingSLATimestamp);
            appAgentConfigRequest.setDataGathererConfigTimestamp(gathererConfigTimestamp);
            appAgentConfigRequest.setInfoPointGathererConfigTimestamp(infoPointConfigTimestamp);
            appAgentConfigRequest.setCustomExitPointDefTimestamp(exitPointConfigTimestamp);
            appAgentConfigRequest.setBackgroundTransactionsTimestamp(backgroundTransactionsConfigTimestamp);
            appAgentConfigRequest.setServiceEndPointConfigurationsTimeStamp(serviceEndpointDefinitionsTimestamp);
            appAgentConfigRequest.setBusinessTransactionsTimestamp(knownTransactionsTimestamp);
            appAgentConfigRequest.setAnalyticsEnabledBTsTimestamp(analyticsEnabledBTConfigTimestamp);
            appAgentConfigRequest.setLogGuidInjectionTimestamp(logGuidInjectionConfigTimestamp);
            appAgentConfigRequest.setAnalyticsConfigTimestamp(analyticsConfigTimestamp);
            appAgentConfigRequest.setFederationConfigTimestamp(federationConfigTimestamp);
            appAgentConfigRequest.setAsyncTransactionConfigChangeTimeStamp(async2ConfigTimestamp);
        }
    }

	/**
	 * Returns null both for null input and for XML that fails to parse. The parse failure is
	 * logged with the whole XML text and swallowed, so the caller skips only the transaction
	 * definitions and still applies every other section.
	 */
	private Document safeGetXMLDocumentFromString(String xml, String docType) {
		if(xml == null)
			return null;
		try
		{
		    return XMLParseUtility.getXmlDocumentFromString(xml);
		}
		catch (Exception e)
		{
		    logger.warn("Error in parsing "+docType+" XML\n" + xml, e);
		    // Attempt to recover.
		    return null;
		}
	}

	@Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {
		// Read before any section is applied; it is used only at the end, to decide whether the
		// blacklist should be cleared.
		boolean isFullConfigResponse = serviceConfigData.isFullConfigUpdateRequested();
        String xmlString = serviceConfigData.getMatchPointConfigurations();
        Document txConfigDoc = safeGetXMLDocumentFromString(xmlString,"Transaction Config");
        if (logger.isDebugEnabled()) {
            logger.debug(" Service Config received "+xmlString);
        }
        
        // Does nothing when the XML was absent or unparseable, because the document is then null.
        updateLocalTransactionConfig(txConfigDoc);
        
        // The overflow reset flag starts true whenever exclusions arrived. handleDeletedEntities
        // may also set it, and it is acted on once by resetOverflowBTTimer near the end.
        boolean resetOverflow = setExcludedBusinessTransactions(serviceConfigData);
        
        setBackgroundBusinessTransactions(serviceConfigData);
        
        setAnalyticsBusinessTransactions(serviceConfigData);
        setLogGuid(serviceConfigData);
        setLogAnalyticsConfigs(serviceConfigData);
        updateFederationConfig(serviceConfigData);
        updateAlreadyRegisteredBackends(serviceConfigData);
        // The results of these three calls are kept so that updateAllBTsAndCachesForDataGatherer
        // can tell whether gatherer changes arrived without any BT configuration.
        DataGathererConfigs dataGathererConfig = applyDataGathererConfig(serviceConfigData);
        BTConfigurations btSlaConfiguration =  updateBTConfigurations(serviceConfigData);
        BTConfigurations btSlaNonOriginatingConfiguration = updateNonOriginatingBTConfigs(serviceConfigData);

        updateAllBTsAndCachesForDataGatherer(dataGathererConfig, btSlaConfiguration,btSlaNonOriginatingConfiguration);
        // Runs after the SLA updates, so the known-BT list replaces the registry's transactions
        // after updateBtFromConfig has already been applied to it.
        updateAllKnownBTsRegistry(serviceConfigData);

        // Deletions run after the registry is rebuilt, so a BT listed as deleted is removed even
        // if the known-BT list just added it back.
        resetOverflow = handleDeletedEntities(serviceConfigData, resetOverflow);

        configureErrorMonitoring(serviceConfigData);
        applyInfoPointConfigs(serviceConfigData);
        applyCustomExitRules(serviceConfigData);
        setAsyncConfigs(serviceConfigData);
        setStallConfigs(serviceConfigData);
        setBTLockdown(serviceConfigData);
        updateServiceEndpointConfigs(serviceConfigData);
        // The overflow counter is cleaned up at most once per response, however many of the
        // earlier steps asked for it.
        resetOverflowBTTimer(resetOverflow);
        // Applied unconditionally on every response, whatever value the request carries.
        this.getTransactionMonitor().setMaxMetricNameLength(serviceConfigData.getMaxMetricNameLength());
        // Runs last so that the blacklist is cleared only after the first full configuration has
        // been applied in full.
        clearBlacklistedTransactions(isFullConfigResponse);   
        // Only controller-type requests expose supported features, so other request types leave
        // the listener's service-monitoring setting as it was.
        if(serviceConfigData instanceof IAppAgentControllerConfigurationRequest)
        {
        	this.crossAppMetricPropertyListener.setServiceMonitoringFeatureSupportedOnController(((IAppAgentControllerConfigurationRequest)serviceConfigData).getAgentSupportedFeatures().supportsServiceMonitoring());
        }
    }

	/**
	 * getAndSet(true) returns the previous value, so only the first full response finds false. For
	 * example, the first full response reads false and clears the blacklist, while the second
	 * reads true and skips it. Non-full responses never touch the flag.
	 */
	private void clearBlacklistedTransactions(boolean isFullConfigResponse) 
	{
		if(isFullConfigResponse)
		{
	    	boolean clearBlacklistedTxns = !this.isReceivedFirstFullConfigRefresh.getAndSet(true);
	    	if(clearBlacklistedTxns)
	    	{
	    		logger.trace("Blacklisted transaction cleared on first full config refresh ");
	    		this.getTransactionMonitor().getTransactionRegistry().clearBlackListedTransactions();
	    	}
		}
	}

	/**
	 * Called once per response with the combined flag from exclusions and BT deletions.
	 */
	private void resetOverflowBTTimer(boolean resetOverflow) 
	{
		if(resetOverflow)
		{
		    this.getTransactionMonitor()
		                       .getBTOverflowCounter()
		                       .onBTCleanup();
		}
	}

	/**
	 * Both arrays are read up front, but neither is used unless the timestamp changed. For
	 * example, with 100 stored, a response carrying 100 is skipped and one carrying 120 is applied
	 * and stores 120. Because the stored value starts at -1, the first response with any other
	 * timestamp is applied.
	 */
	private void updateServiceEndpointConfigs(IAppAgentConfigurationRequest serviceConfigData) 
	{
		if (logger.isDebugEnabled())
		{
		    logger.debug("Service Endpoint Configuration: "+
		    		" agent timestamp="+this.serviceEndpointDefinitionsTimestamp+ 
		    		"\n controller timestamp="+serviceConfigData.getServiceEndPointConfigurationsTimeStamp()+
		    		"\n");
		}

		ServiceEndpointDefinition[] serviceEndpointDefinitions = serviceConfigData.getServiceEndPointDefinitions();
		ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs = serviceConfigData.getServiceEndpointMatchConfigs();
		if(this.serviceEndpointDefinitionsTimestamp != serviceConfigData.getServiceEndPointConfigurationsTimeStamp())
	    {
			// Definitions are pushed before match configs, and the timestamp is stored only after
			// both calls return.
			updateServiceEndpointDefinition(serviceEndpointDefinitions);
			updateServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
			this.serviceEndpointDefinitionsTimestamp = serviceConfigData.getServiceEndPointConfigurationsTimeStamp();
		}
	}

	/**
	 * Lockdown is on exactly when the discovered-BT limit is 0; any other value, negative ones
	 * included, turns it off. It is re-evaluated on every response.
	 */
	private void setBTLockdown(IAppAgentConfigurationRequest serviceConfigData) 
	{
		getTransactionMonitor().setBTLockdownInEffect(serviceConfigData.getDiscoveredBTLimit() == 0);
		
	}

	/**
	 * A missing application configuration, or one without a stall config, keeps the previously
	 * stored stall configuration.
	 */
	private void setStallConfigs(IAppAgentConfigurationRequest serviceConfigData) 
	{
		if(serviceConfigData.getApplicationConfiguration() != null)
		{
    		StallConfiguration stallConfig = serviceConfigData.getApplicationConfiguration().getStallConfig();
    		if(stallConfig !=null)
    		{
    			this.stallConfig.set(stallConfig);
    		}
		}
	}

	/**
	 * The new timestamp is stored before the monitor is called, so a repeated response with the
	 * same timestamp is ignored.
	 */
	private void setAsyncConfigs(IAppAgentConfigurationRequest serviceConfigData) 
	{
		AsyncTransactionConfigs asyncTransactionConfigs = serviceConfigData.getAsyncTransactionConfigs();
		if(asyncTransactionConfigs != null)
		{
		    long newTimeStamp = asyncTransactionConfigs.getTimestamp();
    		if(newTimeStamp != this.async2ConfigTimestamp)
    		{
    		    this.async2ConfigTimestamp = newTimeStamp;
    		    getTransactionMonitor().setAsyncConfigs(asyncTransactionConfigs);
    		}
		}
	}

	/**
	 * The timestamp is recorded before the rules are applied. Backend discovery settings are
	 * replaced only when the collection is non-empty, so an empty or null collection keeps the
	 * current backend configuration.
	 */
	private void applyCustomExitRules(IAppAgentConfigurationRequest serviceConfigData) {
		CustomExitPointDefinitons customExitPointDefs = serviceConfigData.getCustomExitPointDefinitons();
		if (customExitPointDefs != null)
		{
			this.exitPointConfigTimestamp = customExitPointDefs.getTimestamp();
		    exitPointRuleApplier.applyRules(customExitPointDefs.getDefinitions());
		    
		    // apply the backend detection configuration
		    Collection<BackendDiscoveryConfig> backendConfigs = customExitPointDefs.getBackendConfigs();
            if (backendConfigs != null && backendConfigs.size() != 0)
            {
                getTransactionMonitor().getBackendDiscoveryConfiguration().setBackendConfiguration(backendConfigs,this.transactionMonitoringService.get().getExitPointDelegates(),TransactionMonitoringService.getGenericExitPointDelegates());
            }
		    // The retransformation service is told that rules changed whenever an exit point
		    // section arrives, even if the backend configuration was left alone.
		    bciFixerService.rulesChanged();
		}
	}

	/**
	 * Like the exit rules, info point rules change what is instrumented, so the retransformation
	 * service is notified after applying them.
	 */
	private void applyInfoPointConfigs(IAppAgentConfigurationRequest serviceConfigData) {
		InfoPointGathererConfigs infoPointConfigs = serviceConfigData.getInfoPointGathererConfigurations();
		if (infoPointConfigs != null)
		{
            this.infoPointConfigTimestamp = infoPointConfigs.getTimestamp();
		    infoPointRuleApplier.applyRules(infoPointConfigs.getInfoPointGathererConfigs());
		    bciFixerService.rulesChanged();
		}
	}

	/**
	 * Passed on every response, null included, so handling of an absent error section is left to
	 * the agent delegate.
	 */
	private void configureErrorMonitoring(IAppAgentConfigurationRequest serviceConfigData) {
		ErrorConfiguration errorConfig = serviceConfigData.getErrorConfig();
		this.agentDelegate.configureErrorMonitor(errorConfig, logger);
	}

	/**
	 * The map is keyed by entity type name. When it is null, nothing is removed and the incoming
	 * overflow flag is returned unchanged.
	 */
	private boolean handleDeletedEntities(IAppAgentConfigurationRequest serviceConfigData, boolean resetOverflow) {
		Map<String, Set<Long>> deletedEntityTypeVsIdSet = serviceConfigData.getDeletedEntities();
		
		if(deletedEntityTypeVsIdSet != null)
		{
		    resetOverflow = handleDeletedTransactions(resetOverflow, deletedEntityTypeVsIdSet);
		    handleDeletedServiceEndpoints(deletedEntityTypeVsIdSet);
		    handleDeleteErrorADDs(deletedEntityTypeVsIdSet);
		    handleDeleteStacktraceADDs(deletedEntityTypeVsIdSet);
		}
		return resetOverflow;
	}

	/**
	 * IDs the registry does not know are skipped. For example, a deleted set {7, 9} with only 7
	 * registered removes BT 7 and still returns true, because any non-empty set requests the
	 * overflow reset.
	 */
	private boolean handleDeletedTransactions(boolean resetOverflow,
			Map<String, Set<Long>> deletedEntityTypeVsIdSet) {
		// The map key is the entity type's name as produced by EnumHelper, so it has to match what
		// the controller put in the map.
		Set<Long> deletedBTs = deletedEntityTypeVsIdSet.get(EnumHelper.getNameForEnumConstant(EntityType.BUSINESS_TRANSACTION, EntityType.BUSINESS_TRANSACTION));
		if(deletedBTs != null)
		{
		    IBusinessTransactionRegistry btRegistry = getTransactionMonitor().getTransactionRegistry();
		    
		    
            for (Long btId : deletedBTs)
            {
                AgentBusinessTransaction tx = btRegistry.getBusinessTransactionForID(btId);
                if(tx != null)
                {   
                    btRegistry.removeTransaction(tx.getInternalName(),tx.getEntryPointType());
                }
            }
            if(deletedBTs != null && deletedBTs.size()>0)
            {
            	resetOverflow = true;
            }
		}
		return resetOverflow;
	}

	/**
	 * Map.get returns null when no service endpoint entry exists, and that null is passed to the
	 * registry unchanged.
	 */
	private void handleDeletedServiceEndpoints(
			Map<String, Set<Long>> deletedEntityTypeVsIdSet) {
		Set<Long> sepAddIds = deletedEntityTypeVsIdSet.get(EnumHelper.getNameForEnumConstant(EntityType.SERVICE_END_POINT, EntityType.SERVICE_END_POINT));
		this.serviceEndpointRegistry.unregisterServiceEndpoint(sepAddIds);
	}

	/**
	 * Both the error processor and the agent error processor are given the same stack-trace ID
	 * set, so the two stay in step.
	 */
	private void handleDeleteStacktraceADDs(
			Map<String, Set<Long>> deletedEntityTypeVsIdSet) {
		Set<Long> stacktraceAddIds = deletedEntityTypeVsIdSet.get(EnumHelper.getNameForEnumConstant(EntityType.STACK_TRACE, EntityType.STACK_TRACE));
		ErrorMonitor errorMonitor = getTransactionMonitor().getErrorMonitor();
		AgentErrorProcessor agentErrorProcessor = errorMonitor.getErrorRegistry().getAgentErrorProcessor();
		ErrorProcessor errorProcessor = errorMonitor.getErrorRegistry().getErrorProcessor();
		errorProcessor.unregisterStacktraceADDs(stacktraceAddIds);
		agentErrorProcessor.unregisterAddIds(stacktraceAddIds);
	}

	/**
	 * Mirrors the stack-trace path, using the error entity key and unregisterErrorADDs instead.
	 */
	private void handleDeleteErrorADDs(
			Map<String, Set<Long>> deletedEntityTypeVsIdSet) {
		Set<Long> errorAddIds = deletedEntityTypeVsIdSet.get(EnumHelper.getNameForEnumConstant(EntityType.ERROR, EntityType.ERROR));
		ErrorMonitor errorMonitor = getTransactionMonitor().getErrorMonitor();
		AgentErrorProcessor agentErrorProcessor = errorMonitor.getErrorRegistry().getAgentErrorProcessor();
		ErrorProcessor errorProcessor = errorMonitor.getErrorRegistry().getErrorProcessor();
		errorProcessor.unregisterErrorADDs(errorAddIds);
		agentErrorProcessor.unregisterAddIds(errorAddIds);
	}

	/**
	 * The timestamp is taken from the request rather than from the collection, and is stored only
	 * when a BT list is present.
	 */
	private void updateAllKnownBTsRegistry(IAppAgentConfigurationRequest serviceConfigData) {
		Collection<BusinessTransaction> allKnownBTs = serviceConfigData.getBusinessTransactions();
		if(allKnownBTs != null)
		{
	  	   this.knownTransactionsTimestamp = serviceConfigData.getBusinessTransactionsTimestamp();
		   logger.debug("Setting Transactions for BT Registry");
		   getTransactionMonitor().getTransactionRegistry().setTransactions(allKnownBTs);
	    }
	}

	/**
	 * When either BT config arrived, the registry was already passed to updateBtFromConfig earlier
	 * in this response. This call covers gatherer-only changes. For example, gatherers present
	 * with both BT configs null triggers the call, while gatherers plus a BT config skips it.
	 */
	private void updateAllBTsAndCachesForDataGatherer(
			DataGathererConfigs dataGathererConfig, BTConfigurations btSlaConfiguration, BTConfigurations btSlaNonOriginatingConfiguration) {
		if(dataGathererConfig != null && btSlaConfiguration == null && btSlaNonOriginatingConfiguration == null)
		{
			this.btConfigUpdateHandler.updateAllBTsAndCachesForGathererUpdate(getTransactionMonitor().getTransactionRegistry());
		}
	}

	/**
	 * Goes through the same handler as the originating BT configs but skips the EUM and dev mode
	 * updates. The section is returned, null or not, so the caller can test it.
	 */
	private BTConfigurations updateNonOriginatingBTConfigs(IAppAgentConfigurationRequest serviceConfigData) {
		BTConfigurations btSlaNonOriginatingConfiguration = serviceConfigData.getNonOriginatingBTConfiguration();
		if(btSlaNonOriginatingConfiguration != null)
		{
		    this.nonOriginatingSLATimestamp = btSlaNonOriginatingConfiguration.getTimestamp();
		    Map<Long, BTConfiguration> btIdVsSLA = btSlaNonOriginatingConfiguration.getConfigurations();
		    if (logger.isTraceEnabled()) {
		        logger.trace("Non originating SLA Configuration from controller [" + btIdVsSLA + "] -  timestamp [" +
		                     nonOriginatingSLATimestamp + "]");
		    }

		    btConfigUpdateHandler.updateBtFromConfig(getTransactionMonitor().getTransactionRegistry(),btIdVsSLA);
		}
		return btSlaNonOriginatingConfiguration;
	}

	/**
	 * The same BT-to-configuration map feeds three consumers in order: the BT registry, EUM
	 * injection and dev mode configuration.
	 */
	private BTConfigurations updateBTConfigurations( IAppAgentConfigurationRequest serviceConfigData) {
		BTConfigurations btSlaConfiguration = serviceConfigData.getBTConfigurations();
		if(btSlaConfiguration != null)
		{
	    	this.slaConfigTimestamp = btSlaConfiguration.getTimestamp();
		    Map<Long, BTConfiguration> btIdVsSLA = btSlaConfiguration.getConfigurations();
		    if (logger.isTraceEnabled()) {
                logger.trace("SLA Configuration from controller [" + btIdVsSLA + "] -  timestamp [" + slaConfigTimestamp + "]");
            }

            btConfigUpdateHandler.updateBtFromConfig(getTransactionMonitor().getTransactionRegistry(), btIdVsSLA);        
            // Also update the EUM Configuration
            updateEUMConfiguration(btIdVsSLA);
            // Update the DevMode Configuration
            getTransactionMonitor().getDevModeConfigHandler().updateDevModeConfiguration(btIdVsSLA);
		}
		
		return btSlaConfiguration;
	}

	/**
	 * Returns the section, null when absent, so serviceConfigChanged can decide whether a separate
	 * BT refresh is needed.
	 */
	private DataGathererConfigs applyDataGathererConfig(
			IAppAgentConfigurationRequest serviceConfigData) {
		DataGathererConfigs dataGathererConfig = serviceConfigData.getDataGathererConfigurations();
		if (dataGathererConfig != null)
		{
		    this.gathererConfigTimestamp = dataGathererConfig.getTimestamp();
		    gathererConfig.applyGatherers(dataGathererConfig.getDataGathererConfigs());
		    bciFixerService.rulesChanged();
		}
		
		return dataGathererConfig;
	}

	/**
	 * The unresolved-backend map is handed to the registration delegate on every response, whether
	 * or not it is null.
	 */
	private void updateAlreadyRegisteredBackends(
			IAppAgentConfigurationRequest serviceConfigData) {
		BackendRegistrationDelegate backendRegistrationDelegate = getTransactionMonitor().getTransactionRegistry().getBackendRegistrationDelegate();
		Map<Long, NodeResolutionInfo> unresolvedBackendIdVsNodeResolutionInfo =  serviceConfigData.getUnResolvedBackendCallInfosMap();
		backendRegistrationDelegate.updateAlreadyRegisteredBackends(unresolvedBackendIdVsNodeResolutionInfo);
	}

	/**
	 * Requires both a federation section and service support for federated correlation; otherwise
	 * neither the timestamp nor the friend keys change.
	 */
	private void updateFederationConfig(
			IAppAgentConfigurationRequest serviceConfigData) {
		// federation config
		FederationFriendsConfig federationConfig = serviceConfigData.getFederationConfig();
		if (federationConfig != null && this.transactionMonitoringService.get().isSupportFederatedCorrelation())
		{
		    this.federationConfigTimestamp = federationConfig.getTimestamp();
		    if (logger.isDebugEnabled()) {
		        logger.debug("Federation Friends Config from controller [" + federationConfig + "]  -  timestamp [" + this.federationConfigTimestamp + "]");
		    }
		    getTransactionMonitor().updateFederatedFriendAccountGuidsSet(federationConfig.getFederatedFriendAccountKeys());
		}
	}

	/**
	 * The timestamp comes from the request, not from the analytics object, and is stored only when
	 * appender configs are present.
	 */
	private void setLogAnalyticsConfigs(
			IAppAgentConfigurationRequest serviceConfigData) {
		// log configs
		AnalyticsConfig analyticsConfig = serviceConfigData.getAnalyticsConfig();
		if (analyticsConfig != null)
		{
		    LogAnalyticsConfig logAnalyticsConfig = analyticsConfig.getLogAnalyticsConfig();
		    
		    if (logAnalyticsConfig != null && logAnalyticsConfig.getLogAppenderConfigs() != null)
            {
		        this.analyticsConfigTimestamp = serviceConfigData.getAnalyticsConfigTimestamp();
                if (logger.isDebugEnabled()) {
                    logger.debug("Log Analytics Config from controller [" + logAnalyticsConfig + "]");
                }
                getTransactionMonitor().setLogAppenderConfigs(logAnalyticsConfig.getLogAppenderConfigs());
            }
		    
		}
	}

	/**
	 * The set of BT IDs is applied only when both the wrapper and its contents are non-null, and
	 * the timestamp is read from the request-level getter.
	 */
	private void setLogGuid(
			IAppAgentConfigurationRequest serviceConfigData) {
		LatestConfigChangeInfo<Set<Long>> logGuidInjectionEnabledBTs = serviceConfigData.getLogGuidInjectionEnabledBTs();
		if (logGuidInjectionEnabledBTs != null && logGuidInjectionEnabledBTs.getConfigObjects() != null)
		{
		    this.logGuidInjectionConfigTimestamp = serviceConfigData.getLogGuidInjectionEnabledBTsTimestamp();
		    if (logger.isDebugEnabled()) {
		        logger.debug("Guid injection enabled  BTs from controller [" + logGuidInjectionEnabledBTs.getConfigObjects() + "]");
		    }
		    getTransactionMonitor().setLogGuidInjectionBTs(logGuidInjectionEnabledBTs.getConfigObjects());

		}
	}

	/**
	 * Same pattern as the log GUID section: a null wrapper or null contents leave the current
	 * analytics BT set and timestamp in place.
	 */
	private void setAnalyticsBusinessTransactions(
			IAppAgentConfigurationRequest serviceConfigData) {
		// analytics enabled BTs
		LatestConfigChangeInfo<Set<Long>> analyticsBTs = serviceConfigData.getAnalyticsEnabledBTs();
		if (analyticsBTs != null && analyticsBTs.getConfigObjects() != null)
		{
		    this.analyticsEnabledBTConfigTimestamp = serviceConfigData.getAnalyticsEnabledBTsTimestamp();
		    if (logger.isDebugEnabled()) {
		        logger.debug("Analytics BTs from controller [" + analyticsBTs.getConfigObjects() + "]");
		    }
		    getTransactionMonitor().setAnalyticsBusinessTransactions(analyticsBTs.getConfigObjects());
		}
	}

	/**
	 * Background BTs follow the same rule: nothing changes unless the wrapper carries a non-null
	 * set.
	 */
	private void setBackgroundBusinessTransactions(
			IAppAgentConfigurationRequest serviceConfigData) {
		LatestConfigChangeInfo<Set<Long>> backgroundBTs = serviceConfigData.getBackgroundTransactions();
		if (backgroundBTs != null && backgroundBTs.getConfigObjects() != null)
		{
		    this.backgroundTransactionsConfigTimestamp = serviceConfigData.getBackgroundTransactionsTimestamp();
		    if (logger.isDebugEnabled()) {
		        logger.debug("Background BTs from controller [" + backgroundBTs.getConfigObjects() + "]");
		    }

		    getTransactionMonitor().setBackgroundBusinessTransactions(backgroundBTs.getConfigObjects());
		}
	}

	/**
	 * Returns true whenever an exclude set is present, even an empty one, so every such response
	 * triggers the overflow counter cleanup.
	 */
	private boolean setExcludedBusinessTransactions(
			IAppAgentConfigurationRequest serviceConfigData) {
		boolean resetOverflow = false;
		Set<ExcludedBT> nameExcludes = serviceConfigData.getBTNameExcludes();
        if (nameExcludes != null)
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Excludes got from controller [" + nameExcludes + "]");
            }
            getTransactionMonitor().setExcludedBusinessTransactions(nameExcludes);         
            resetOverflow = true;
        }
		return resetOverflow;
	}

	/**
	 * Update the local transactions configuration
	 * @param txConfigDoc
	 */
	private void updateLocalTransactionConfig(Document txConfigDoc) {
	    // Reached with null when the response had no transaction XML or it failed to parse.
	    if(txConfigDoc != null)
	    {
	        // The document is tagged with the controller's host, port and GUID from the config
	        // channel before the timestamp is read.
	        TransactionsConfigOperator.tagWithControllerConnectionInfo(txConfigDoc, configManager.getIConfigChannel().getControllerHost(), configManager.getIConfigChannel().getControllerPort(), configManager.getIConfigChannel().getControllerGUID());
	        Element serviceElement = txConfigDoc.getDocumentElement();
	                
	        // The timestamp is recorded even in test mode, so the agent still reports the version
	        // it received.
	        this.txDefinitionTimeStamp = XMLParseUtility.safeParseLongValue(serviceElement, "time-stamp");
	        
	        if(logger.isTraceEnabled())
	        {
	            logger.trace("BT configuration gotten from controller ["+XMLWriter.safeGetStringRepresentationForElement(serviceElement)+"- time stamp ["+ this.txDefinitionTimeStamp +"]");
	        }
	        // The attribute is removed after reading, so the element written locally and handed to
	        // the delegates no longer carries it.
	        serviceElement.removeAttribute("time-stamp");
	      //only update local configuration if not in test mode
	        if(!getTransactionMonitor().isTestMode())
	        {
	            logger.trace("Updating local transaction configuration");
	            updateTransactionDefinitionConfig(serviceElement);
	        }
	        else
	        {
	            logger.info("Not updating local transactions.xml in test mode.");
	        }
	        
	        
	    }
	}

    /**
     * get injections to customize a business transaction for EUM.
     *
     * @param btIdVsSLA  key: businessTransactionID, value:  BTConfiguration
     */
    private void updateEUMConfiguration(Map<Long, BTConfiguration> btIdVsSLA) {
        // Reconfiguration is bracketed by start and finish calls on the tracker, and every BT in
        // the map is given its EUM-enabled flag in between.
        InjectionTracker tracker = AgentEUMConfiguration.getInstance().getInjectionTracker();
        tracker.startReconfigure();

        for (Long aLong : btIdVsSLA.keySet()) {
            BTConfiguration btConf = btIdVsSLA.get(aLong);
            tracker.reconfigureTransaction(aLong, btConf.isEnabledForEUM());
        }
        tracker.finishReconfigure();
    }

    /**
     * Groups the service endpoint match configs by entry point type and passes each group
     * to the entry point delegate of that type.
     * @param serviceEndpointMatchConfigs
     */
    private void updateServiceEndpointMatchConfig(ServiceEndpointMatchConfig[] serviceEndpointMatchConfigs)
    {
        logger.info("Received Service Endpoint Match Config >> \n"+ArrayUtilsHelper.arrayOfCustomObjectsToString(serviceEndpointMatchConfigs));

        //Configured services need to be segregated according to entry point type.
        if (null != serviceEndpointMatchConfigs && serviceEndpointMatchConfigs.length > 0)
        {
            // For example, configs of types A, B, A produce A -> [c1, c3] and B -> [c2]. Each list
            // starts with capacity 1.
            Map<String, List<ServiceEndpointMatchConfig>> entryPointTypeToSEPmap = new HashMap<String, List<ServiceEndpointMatchConfig>>();
            for (ServiceEndpointMatchConfig serviceEndpointMatchConfig : serviceEndpointMatchConfigs)
            {
                String entryPointType = serviceEndpointMatchConfig.getEntryPointTypeString();
                List<ServiceEndpointMatchConfig> list = entryPointTypeToSEPmap.get(entryPointType);
                if (null == list)
                {
                    list = new ArrayList<ServiceEndpointMatchConfig>(1);
                    entryPointTypeToSEPmap.put(entryPointType, list);
                }
                list.add(serviceEndpointMatchConfig);
            }

            //Start Monitoring the currently configured service end points
            for (String entryPointType : entryPointTypeToSEPmap.keySet())
            {
                List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigList = entryPointTypeToSEPmap.get(entryPointType);
                // The delegate is looked up by the entry point type string through the monitoring
                // service's static registry.
                IEntryPointDelegate entryPointDelegate = TransactionMonitoringService.getEntryPointDelegate(entryPointType);

                // As in the definition path, a match config for an entry point type with no
                // delegate is skipped.
                if (null == entryPointDelegate)
                    continue;
                // A started delegate is reconfigured; one not yet started receives its first
                // configuration.
                if (entryPointDelegate.isStarted())
                    entryPointDelegate.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigList);
                else
                    entryPointDelegate.configureServiceEndpointMatchConfig(serviceEndpointMatchConfigList);
            }
        }
    }

    /**
     * A list is created for every supported entry point type before sorting. Each existing
     * delegate of a supported type is therefore called every time this runs, with empty lists when
     * nothing was sent for its type.
     */
    private void updateServiceEndpointDefinition(ServiceEndpointDefinition[] serviceEndpointDefinitions)
    {
        logger.info("Received Service End Point Definitions >> \n" + ArrayUtilsHelper.arrayOfCustomObjectsToString(serviceEndpointDefinitions));

        Map<String, List<ServiceEndpointDefinition>> sepDefinitionMap = new HashMap<String, List<ServiceEndpointDefinition>>();
                Map<String, List<ServiceEndpointDefinition>> sepExcludeRuleMap = new HashMap<String, List<ServiceEndpointDefinition>>();

        // Only these types receive lists, and only these types are pushed to delegates afterwards.
        List<String> supportedServiceEndpointTransactionEntryPointTypes = ServiceEndpointTypeHelper.getSupportedServiceEndpointTransactionEntryPointTypes();

        for (String entryPointType : supportedServiceEndpointTransactionEntryPointTypes)
        {
            sepDefinitionMap.put(entryPointType, new ArrayList<ServiceEndpointDefinition>());
            sepExcludeRuleMap.put(entryPointType, new ArrayList<ServiceEndpointDefinition>());
        }

        //Separate out based on entry point type
        _separateServiceEndpointDefs(sepDefinitionMap, sepExcludeRuleMap, serviceEndpointDefinitions);

        //Start monitoring the currently configured endpoint definitions
        for (String entryPointType : supportedServiceEndpointTransactionEntryPointTypes)
        {
            IEntryPointDelegate entryPointDelegate = TransactionMonitoringService.getEntryPointDelegate(entryPointType);
            List<ServiceEndpointDefinition> sepIncludes = sepDefinitionMap.get(entryPointType);
            List<ServiceEndpointDefinition> sepExcludes = sepExcludeRuleMap.get(entryPointType);
            if (null != entryPointDelegate)
            {
                if (entryPointDelegate.isStarted())
                {
                    entryPointDelegate.reconfigureServiceEndPoints(sepIncludes);
                    entryPointDelegate.reconfigureExcludedServiceEndPoints(sepExcludes);
                }
                else
                {
                    entryPointDelegate.configureServiceEndPoints(sepIncludes);
                    entryPointDelegate.configureExcludedServiceEndpoints(sepExcludes);
                }
            }
        }
    }


    private void _separateServiceEndpointDefs(Map<String, List<ServiceEndpointDefinition>> sepDefinitionMap,
                                              Map<String, List<ServiceEndpointDefinition>> sepExcludeRuleMap,
                                              ServiceEndpointDefinition[] serviceEndpointDefinitions)
    {
        if (serviceEndpointDefinitions != null && serviceEndpointDefinitions.length > 0)
        {
            for (ServiceEndpointDefinition serviceEndpointDefinition : serviceEndpointDefinitions)
            {
                //This will be used to separate on entry point type
                String entryPointType = serviceEndpointDefinition.getEntryPointTypeString();
                // The match point rule's excluded flag decides whether a definition joins the
                // exclude list or the include list for its type.
                if (serviceEndpointDefinition.getMatchPointRule().isExcluded())
                {
                    List<ServiceEndpointDefinition> excludeList = sepExcludeRuleMap.get(entryPointType);
                    excludeList.add(serviceEndpointDefinition);
                }
                else
                {
                    List<ServiceEndpointDefinition> includeList = sepDefinitionMap.get(entryPointType);
                    includeList.add(serviceEndpointDefinition);
                }
            }
        }
    }

    /**
     * The updater is built on the configured transactions file path. updateConfiguration returns
     * the root element that every delegate then sees.
     */
    private void updateTransactionDefinitionConfig(Element txDefinitionConfigElement)
    {
        TransactionConfigUpdater configUpdater = new TransactionConfigUpdater(this.transactionMonitoringService.get().getTransactionConfigFilePath());

        try
        {
            Element rootElement = configUpdater.updateConfiguration(txDefinitionConfigElement);
            // Each non-null delegate gets its own XMLEntryPointConfiguration wrapper around the
            // same root element.
            for(IEntryPointDelegate deleg :  TransactionMonitoringService.getEntryPointDelegates().getAllValues())
            {
                if(deleg != null)
                {
                    if(deleg.isStarted())
                    {
                        deleg.reconfigure(new XMLEntryPointConfiguration(rootElement));
                    }
                    else
                    {
                        deleg.configure(new XMLEntryPointConfiguration(rootElement));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from the file update or a delegate is logged here, and it ends the
            // loop, so delegates later in the iteration are not configured on that pass.
            logger.warn("Error configuring entry point delegate ", e);
        }
    }

	
    /**
     * Returns the same injected instance that applyDataGathererConfig updates.
     */
    public DataGathererConfiguration getDataGathererConfiguration()
    {
        return this.gathererConfig;
    }

    /**
     * Applies the out-of-the-box exit point rules once all services have started;
     * controller-defined exit rules arrive separately through applyCustomExitRules.
     */
    public void allServicesStarted() {
        logger.info("Applying out of the box exit point rules");
        // apply the OOTB rules
        exitPointRuleApplier.applyOOTBRules();
        
    }
}
