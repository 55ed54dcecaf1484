/*
 * Manages POJO entry points: it merges built-in local rule groups into the transaction match point
 * configuration and hands the result to a POJORuleApplier that instruments code. The
 * framework-support property picks which groups are merged; init sets it to ALL, and
 * servicePropertyChanged replaces it and re-runs configure with the last stored configuration.
 * Calls go init, then configure, then _start, which starts the applier. Each later reconfigure,
 * endpoint or transient change reaches the applier only once the delegate is started. configure
 * and servicePropertyChanged are synchronized on this instance, so a property change cannot
 * interleave with a configure pass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.LocalRuleGroup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.LocalRuleGroupManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local.POJOFramework;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointPOJOConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.pojo.POJOMatchRuleParser;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class POJOEntryPointDelegate extends AJavaEntryPointDelegate implements IServicePropertyListener{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.POJOEntryPointDelegate");
	private final LocalRuleGroupManager groupManager;
	/**
	 * Frameworks whose rule groups configure merges; init leaves ALL and servicePropertyChanged
	 * leaves at least NONE, so the list is never empty after either.
	 */
	private List<POJOFramework> frameworksEnabled;
	private static final String FRAMEWORK_SUPPORT = "framework-support";
	/**
	 * Last configuration passed to configure, kept so a framework-support change can re-run
	 * configure; it stays null until the first configure.
	 */
	private IEntryPointConfiguration entryPointConfiguration;
	private POJORuleApplier pojoRuleApplier;
	private POJONamingSchemeParser pojoNamingSchemeParser;
	
    @Inject
	public POJOEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService, POJORuleApplier pojoRuleApplier, POJONamingSchemeParser pojoNamingSchemeParser) {
		super(transactionMonitoringService);
		this.pojoRuleApplier = pojoRuleApplier;
		groupManager = new LocalRuleGroupManager();
		frameworksEnabled = new ArrayList<POJOFramework>();
		// Seeds the inherited service endpoint holder with a POJO-specific configuration before
		// any reconfigure call reads it.
		this.serviceEndPointConfiguration.set(new ServiceEndPointPOJOConfiguration());
		this.pojoNamingSchemeParser = pojoNamingSchemeParser;
	}
	
	@Override
	protected String getEntryPointTagName() {
		return "pojo-entry-points";
	}

	@Override
	protected IMatchPointRuleParser getMatchRuleParser() {
		return new POJOMatchRuleParser();
	}

	@Override
    public INamingSchemeParser getNamingSchemeParser() {
    	return pojoNamingSchemeParser;
    }
	
	@Override
	protected void initTransactionAcceptor(){
		// The Lazy monitoring service is resolved here, on first use, rather than at construction.
		this.txAcceptor.set(new POJOTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance()));	
	}


	@Override
	public void init(IServiceConfig serviceConfig, IConfigManager configMgr) {
		// The local rule groups must be loaded before configure looks them up by name.
		groupManager.initRules();
		
		String[] propNames = new String[] { FRAMEWORK_SUPPORT };
		// After this, servicePropertyChanged is called when framework-support changes for
		// TransactionMonitoringService.
		configMgr.registerConfigPropertyChangeListener("TransactionMonitoringService", propNames, this);
		
		// Default is every framework, so the first configure merges all local groups.
		this.frameworksEnabled.clear();
		this.frameworksEnabled.add(POJOFramework.ALL);
	}

	@Override
	protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciService, ITransactionSnapshotServiceBase snapshotService,
			TransactionMatchPointConfig txConfig, ServiceEndPointConfiguration seConfig) {
		// The applier gets the engine, snapshot and config handles first, so applyRules has them
		// when it runs.
		pojoRuleApplier.start(dynamicRulesManager, bciService, snapshotService, txConfig, seConfig);
		pojoRuleApplier.applyRules();
	}
	
	@Override
    public void reconfigure(IEntryPointConfiguration config) throws ConfigurationException {
		super.reconfigure(config);
		
		// Before start, the new configuration is only held by the superclass and is not pushed to
		// the applier.
		if(this.isStarted()){
			pojoRuleApplier.setTransactionMatchPointConfig(this.getTransactionConfig());
			pojoRuleApplier.applyRules();
		}
	}
	
	@Override
	public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndPoints) {
		super.reconfigureServiceEndPoints(serviceEndPoints);
		if(this.isStarted()){
			pojoRuleApplier.setServiceEndPointConfig(this.getServiceEndPointConfig());
			pojoRuleApplier.applyRules();
		}
	}
	
	@Override
	public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointConfig){
		super.reconfigureServiceEndpointMatchConfig(serviceEndpointConfig);
		
		if(this.isStarted()){
			pojoRuleApplier.setServiceEndPointConfig(this.getServiceEndPointConfig());
			pojoRuleApplier.applyRules();
		}
		
	}
	
	@Override
	public boolean isServiceEndpointAutoDiscoveryApplicable(){
		// POJO entry points never take part in service endpoint auto discovery.
		return false;
	}
	

	@Override
	public void onTransientBTConfigChange(TransactionMatchPointConfig txConfig){
		if(this.isStarted()){
			// A transient configuration is applied at once, alongside the regular one held by the
			// applier.
			pojoRuleApplier.setTransientBTMatchPointConfig(txConfig);
			pojoRuleApplier.applyRules();
		}
	}
	
	@Override
	public void onTransientBTSessionEnd(){
		if(this.isStarted()){
			// This only clears the transient configuration, with no applyRules call, so it takes
			// effect at the applier's next applyRules.
			pojoRuleApplier.setTransientBTMatchPointConfig(null);
		}
	}

	@Override
	public synchronized void configure(IEntryPointConfiguration config) {
		
		// Stored before anything else, so servicePropertyChanged can replay this same
		// configuration later.
		this.entryPointConfiguration = config;
		super.configure(config);
		
		Collection<LocalRuleGroup> groups = null;
		// ALL or NONE anywhere ends the loop at once. Otherwise each framework entry adds to the
		// list, so the groups of every named framework are kept. For example, entries spring
		// then struts keep both the spring and the struts groups.
		for (POJOFramework frameworkValue : this.frameworksEnabled) {
			if (frameworkValue == POJOFramework.ALL) {
				groups = groupManager.getAllGroups();
				break;
			}
			if (frameworkValue == POJOFramework.NONE) {
				groups = new ArrayList<LocalRuleGroup>();
				break;
			}
			if (groups == null)
				groups = new ArrayList<LocalRuleGroup>();
			
			// One enum value can name several groups separated by commas; names with no loaded
			// group are skipped.
			StringTokenizer st = new StringTokenizer(frameworkValue.getValue(), ",");
			while(st.hasMoreTokens()){
				String tok = st.nextToken();
				LocalRuleGroup group = groupManager.getGroup(tok);
				if(group != null)
					groups.add(group);
			}
		}

		// Group rules are added to the configuration object returned here and then stored back; if
		// it is null, the groups are walked but nothing is added.
		TransactionMatchPointConfig transactionConfig = this.getTransactionConfig();
		
		for (LocalRuleGroup group : groups) {
			List<CustomMatchPointDefinition> rules = group.getRules();
			for (CustomMatchPointDefinition def : rules) {
				if (transactionConfig != null)
					transactionConfig.addCustomMatchPointDefinition(def);
			}
		}

		this.transactionMatchPointConfig.set(transactionConfig);
		// Detection is configured only after the merged match point configuration is stored, so it
		// sees the group rules.
		super.configureDetection();
		
		if(!AgentProperties.getInstance().isInPreMain()){
			// We are being dynamically attached, so we must start the rules
			pojoRuleApplier.setTransactionMatchPointConfig(transactionConfig);
			pojoRuleApplier.applyRules();
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public synchronized void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
		// Any other property name is ignored.
		if (propertyName.equals(FRAMEWORK_SUPPORT)) {
			this.frameworksEnabled.clear();
			// For example, "spring,bogus" keeps spring and logs a warning for bogus; a value
			// naming no known framework ends up as NONE, so configure merges no groups.
			String[] frameworks = newPropertyValue.split(",");

			for(String framework: frameworks){
				POJOFramework frameworkValue = POJOFramework.getEnumValue(framework);
				if(frameworkValue == null)
					logger.warn("Failed to find POJO framework: " + framework);
				else
					this.frameworksEnabled.add(frameworkValue);
			}
			
			if(this.frameworksEnabled.size() == 0) // If none specified, we shouldnt do anything
				this.frameworksEnabled.add(POJOFramework.NONE);
			
			// If configure has not run yet, only the list changes, and the first configure will
			// use it.
			if(this.entryPointConfiguration != null)
				this.configure(this.entryPointConfiguration);
		}		
	}
}
