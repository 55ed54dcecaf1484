/*
 * Decides whether the current match-point payload hits a service-endpoint exclusion rule. The
 * exclusion definitions are run through TransactionResolver, and a real match becomes a
 * ServiceEndpoint flagged as excluded. Because the detector stops at the first non-null resolver
 * and register returns null for excluded endpoints, a match here means no endpoint is recorded. A
 * null or empty exclusion list, no match, or the constant transaction give null, so the next
 * resolver runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.List;

/**
 * Runs first in ServiceEndpointDetector's resolver order.
 */
public class ServiceEndpointExcludeRuleResolver implements IServiceEndpointResolver {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServiceEndpointExcludeRuleResolver");


	@Override
	public ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration sepConfiguration, IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, IEntryPointDelegate entryPointDelegate, ITransactionAcceptor transactionAcceptor, ITransactionMonitor transactionMonitor, int transformationId) {
		boolean isTransient = false;
		boolean isServiceEndpoint = true;
		// get the CustomMatchPointDefinitions
		List<CustomMatchPointDefinition> customRuleset = sepConfiguration.getServiceEndpointExcludedDefinitions();

		if (customRuleset != null && !customRuleset.isEmpty()) {
			// Replaces the caller's transformationId for this lookup only.
			int transformationIdForExclusion = -1;
			// Get the Resolved Tx,  We don't need create snap, we need to decide if tx is valid by name and exclude it.
			ResolvedTransaction resolvedTransaction = TransactionResolver.resolveTransaction(customRuleset,
					matchPointPayload, ruleMatcher, transformationIdForExclusion,
					transactionMonitor, isTransient, isServiceEndpoint);

			// TX is valid and needs validation for entry point type.
			if (null != resolvedTransaction && TransactionResolver.CONSTANT_TX != resolvedTransaction) {
				if (logger.isDebugEnabled()) {
					logger.debug("Excluded Service Endpoint = " + resolvedTransaction);
				}
				CustomMatchPointDefinition matchedDefinition = resolvedTransaction.getMatchedCustomMatchPointDefinition();
				String sepEntryPointType = matchedDefinition.getEntryPointTypeString();
				// A null type makes the constructor below throw IllegalArgumentException.
				ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
				// Unlike the definition resolver, the name is not checked for emptiness here; an
				// empty name is accepted, while a null name makes the constructor throw.
				return new ServiceEndpoint(matchedDefinition.getName(), sepType, true);
			}
		}
		return null;
	}
}
