/*
 * Wires EJB entry points into transaction monitoring by giving the shared base an EJB match-rule
 * parser, a naming-scheme parser and an entry-point tag name. On start it hands the same rules
 * manager, instrumentation engine, snapshot service and configurations first to an RMI rule
 * applier and then to an EJB rule applier, and applies each one's rules right after handing them
 * over. Later configuration changes reach only the EJB applier, and only once the delegate reports
 * itself started; each change pushes the fresh config and then reapplies rules. The
 * TransactionMonitoringService is held lazily and resolved only when the transaction acceptor is
 * built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.ejb.EJBMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EJBEntryPointDelegate extends AJavaEntryPointDelegate
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EJBEntryPointDelegate");

	/**
	 * Both appliers are injected once and kept for the delegate's lifetime; the EJB applier is the
	 * one refreshed by every later configuration hook.
	 */
	private final EJBRuleApplier ejbRuleApplier;
	private final RMIRuleApplier rmiRuleApplier;

	/**
	 * Returned unchanged by getNamingSchemeParser, so every caller shares this one instance.
	 */
	private EJBNamingSchemeParser ejbNamingSchemeParser;

	@Inject
	public EJBEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService, RMIRuleApplier rmiRuleApplier,
								 EJBRuleApplier ejbRuleApplier, EJBNamingSchemeParser ejbNamingSchemeParser)
	{
		super(transactionMonitoringService);
		this.rmiRuleApplier = rmiRuleApplier;
		this.ejbRuleApplier = ejbRuleApplier;
		this.ejbNamingSchemeParser = ejbNamingSchemeParser;
	}
	
	@Override
	public void init(IServiceConfig serviceConfig, IConfigManager configManager)
	{
	}

	@Override
	protected IMatchPointRuleParser getMatchRuleParser() {
		// A new parser is made on every call, so no parse state carries over between calls.
		return new EJBMatchRuleParser();
	}

	@Override
	public INamingSchemeParser getNamingSchemeParser() {
		return ejbNamingSchemeParser;
	}

	@Override
	protected String getEntryPointTagName() {
		// Returned to the base class as the configuration tag under which EJB entry-point rules
		// are grouped.
		return "ejb-entry-points";
	}

	@Override
	protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
			ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig,
			ServiceEndPointConfiguration serviceEndPointConfiguration)
	{
		// RMI rules are applied before EJB rules, and each applier gets its inputs through start
		// before applyRules is called on it.
		logger.info("Applying RMI Rules");
		rmiRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
		rmiRuleApplier.applyRules();
		{
			ejbRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
			ejbRuleApplier.applyRules();
		}
	}

	@Override
	public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException
	{
		// The base call runs first, and the EJB applier is then given whatever
		// getTransactionConfig returns after it.
		super.reconfigure(configuration);
		// Until the delegate is started nothing is pushed to the applier; only the base call's
		// effect remains.
		if(isStarted())
		{
			ejbRuleApplier.setTransactionMatchPointConfig(getTransactionConfig());
			ejbRuleApplier.applyRules();
		}
	}

	@Override
	public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> ruleList)
	{
		super.reconfigureServiceEndPoints(ruleList);

		if(isStarted())
		{
			// This hook and the match-config hook below refresh the applier from the same
			// getServiceEndPointConfig result, whichever list changed.
			ejbRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
			ejbRuleApplier.applyRules();
		}
	}

	@Override
	public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> matchConfigList)
	{
		super.reconfigureServiceEndpointMatchConfig(matchConfigList);
		if(isStarted())
		{
			ejbRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
			ejbRuleApplier.applyRules();
		}
	}

	@Override
	public void onTransientBTConfigChange(TransactionMatchPointConfig transactionMatchPointConfig)
	{
		if(isStarted())
		{
            // The transient config is kept apart from the regular match-point config and is not
            // passed through the base class.
            ejbRuleApplier.setTransientBTMatchPointConfig(transactionMatchPointConfig);
            ejbRuleApplier.applyRules();
		}
	}

	@Override
	public void onTransientBTSessionEnd()
	{
		if(isStarted())
		{
			// Setting null removes the transient config from the applier; no rule reapplication
			// follows at this point.
			ejbRuleApplier.setTransientBTMatchPointConfig(null);
		}
	}

	@Override
	protected void initTransactionAcceptor()
	{
		// Resolving the lazy service here instead of in the constructor defers its creation until
		// the acceptor is built, and the acceptor is then stored through txAcceptor.set.
		this.txAcceptor.set(new EJBTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance()));
	}

	@Override
	public void stop()
	{
		throw new UnsupportedOperationException();
	}
}
