/*
 * Plugs JAX-RS web service handling into the shared ATransactionAcceptor by supplying the business
 * transaction type, the entry point type string, the rule matcher and the naming used for
 * discovered transactions. The injected constructor takes its monitor from
 * TransactionMonitoringService and its matcher from injection. The second constructor builds a
 * JaxRsMatcher around the given naming scheme and also passes the agent properties and the
 * endpoint detector to the base. Discovery naming is delegated to the base class, and
 * getNameFromPayload reads the business transaction name of a matched custom definition.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.JaxRsNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JaxRsTransactionAcceptor extends ATransactionAcceptor
{
	/**
	 * Both constructors set these; in the non-injected one the matcher is built from this same
	 * naming scheme, so matching and naming share one scheme instance.
	 */
	private final JaxRsNamingScheme jaxRsNamingScheme;
	private final JaxRsMatcher jaxRsMatcher;

	@Inject
	public JaxRsTransactionAcceptor(TransactionMonitoringService tms, JaxRsNamingScheme namingScheme,
			JaxRsMatcher matcher)
	{
		super(tms.getTransactionMonitorInstance());
		this.jaxRsNamingScheme = namingScheme;
		this.jaxRsMatcher = matcher;
	}
	public JaxRsTransactionAcceptor(ITransactionMonitor transactionMonitor,
			IServiceEndpointDetector serviceEndpointDelegate, JaxRsNamingScheme namingScheme)
	{
		super(transactionMonitor, AgentProperties.getInstance(), serviceEndpointDelegate);
		this.jaxRsNamingScheme = namingScheme;
		this.jaxRsMatcher = new JaxRsMatcher(jaxRsNamingScheme);
	}

	@Override
	protected BusinessTransactionType getBusinessTransactionType()
	{
		return BusinessTransactionType.WEB_SERVICE;
	}

	@Override
	protected String getTransactionEntryPointType()
	{
		return "WEB_SERVICE";
	}

	@Override
	protected IMatchPointRuleMatcher getEntryPointRuleMatcher()
	{
		return jaxRsMatcher;
	}

	@Override
	protected String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, IConfigHolder configHolder)
	{
		// The config holder is not consulted; the scheme always receives an empty map.
		return jaxRsNamingScheme.getName(matchPointPayload, Collections.EMPTY_MAP);
	}

	@Override
	public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload, DiscoveryNamingConfig discoveryConfig, IEntryPointDelegate entryPointDelegate, boolean btExcludeEarly)
	{
		// The discovery config argument is unused here; naming goes through the base class
		// discoverTransactionName with the delegate and the early-exclude flag.
		return discoverTransactionName(matchPointPayload, entryPointDelegate, btExcludeEarly);
	}

	public String getNameFromPayload(IMatchPointPayload matchPointPayload, int transformationId, TransactionMonitor tx, IEntryPointDelegate entryPointDelegate, boolean checkBTExcludeEarly)
	{
		ResolvedTransaction resolvedTransaction = resolveTransactionFromCustomMatch(matchPointPayload,
				transformationId, tx, entryPointDelegate, checkBTExcludeEarly);
		// Returns null when no custom match resolves, or when the resolver returns its shared
		// CONSTANT_TX instance, which is compared by identity; only a resolution carrying a
		// matched custom definition yields a name.
		if (resolvedTransaction == null)
			return null;
		if (resolvedTransaction == TransactionResolver.CONSTANT_TX)
			return null;
		return resolvedTransaction.getMatchedCustomMatchPointDefinition().getBusinessTransactionName();
	}
}
