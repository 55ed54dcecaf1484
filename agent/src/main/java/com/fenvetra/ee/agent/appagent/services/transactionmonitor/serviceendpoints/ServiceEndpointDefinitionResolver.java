/*
 * Turns the configured custom match-point definitions into a service endpoint for the current
 * match-point payload. TransactionResolver is run over those definitions as a non-transient,
 * service-endpoint lookup. A matched definition is then converted to a ServiceEndpoint. For
 * SERVLET, ASP_DOTNET, POJO and POCO definitions that produced matching names, the first of those
 * names is used; otherwise the definition's own name is used. No match, the constant transaction,
 * or an empty name all give null.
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
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;
import java.util.Set;

/**
 * ServiceEndpointDetector consults this resolver second, after the exclude-rule resolver, so it
 * only runs when no exclusion rule matched.
 */
public class ServiceEndpointDefinitionResolver implements IServiceEndpointResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServiceEndpointDefinitionResolver");

	@Override
	public ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration sepConfiguration,
												  IMatchPointPayload matchPointPayload,
												  IMatchPointRuleMatcher ruleMatcher,
												  IEntryPointDelegate entryPointDelegate,
												  ITransactionAcceptor transactionAcceptor,
												  ITransactionMonitor transactionMonitor, int transformationId)
	{
		boolean isTransient = false;
		boolean isServiceEndpoint = true;
		
		List<CustomMatchPointDefinition> customRuleset = sepConfiguration.getCustomMatchPointDefinitions();
		
		// Get the Resolved Tx
		ResolvedTransaction resolvedTransaction = TransactionResolver.resolveTransaction(customRuleset,
                                                           matchPointPayload,
                                                           ruleMatcher,
                                                           transformationId,
                                                           transactionMonitor,
                                                           isTransient,
                                                           isServiceEndpoint);
		
		// Create the SEP and return
		ServiceEndpoint serviceEndpoint = createServiceEndpointWithResolvedTransaction(resolvedTransaction);
		
		if (serviceEndpoint != null) {
            return serviceEndpoint;
		}

		return null;
	}
	
	/**
	 * Requires a non-null type string, because equals is called on it; the comparison is exact and
	 * case-sensitive.
	 */
	private boolean isNamedFromDiscoveryRule(String entryPointType){
		if(entryPointType.equals("SERVLET") ||
       	   entryPointType.equals("ASP_DOTNET") ||
       	   entryPointType.equals("POJO") ||
       	   entryPointType.equals("POCO")){
			return true;
		}else{
			return false;
		}
	}
	
	private ServiceEndpoint createServiceEndpointWithResolvedTransaction(ResolvedTransaction resolvedTransaction){
		// The comparison with CONSTANT_TX is by identity, and that result is treated like no
		// match.
		if( null != resolvedTransaction && TransactionResolver.CONSTANT_TX != resolvedTransaction ){
			logger.debugParams("Resolved SEP = {}",resolvedTransaction);

               CustomMatchPointDefinition matchedDefinition = resolvedTransaction.getMatchedCustomMatchPointDefinition();
               String sepEntryPointType = matchedDefinition.getEntryPointTypeString();
               Set<String> matchingNames = resolvedTransaction.getMatchingNames();
               // For example, a SERVLET definition whose match produced the names {"/checkout"}
               // yields endpoint "/checkout" of type SERVLET. When there are several names, the
               // set's iteration order decides which one is used.
               if(isNamedFromDiscoveryRule(sepEntryPointType) && matchingNames != null && !matchingNames.isEmpty()){
                   // A null result here makes the ServiceEndpoint constructor throw
                   // IllegalArgumentException.
                   ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
                   return new ServiceEndpoint(matchingNames.iterator().next(), sepType);
               }

               // Reached for non-discovery types, and for discovery types that produced no
               // matching names.
               ServiceEndpointType sepType = EnumHelper.getEnum(ServiceEndpointType.class, sepEntryPointType);
               // A null or empty definition name yields null, so the detector moves on to the next
               // resolver.
               if(StringOperations.isNotEmpty(matchedDefinition.getName())){
                   return new ServiceEndpoint(matchedDefinition.getName(), sepType);
               }
		}
		return null;
	}

}
