/*
 * Singleton that detects service endpoints and registers them for metric and snapshot reporting.
 * Entry detection runs three resolvers in a fixed order (exclude rules, configured definitions,
 * match configuration), and the first non-null result wins. An exclusion match therefore stops the
 * search and then yields nothing from register. Registration obtains an id from the shared
 * ServiceEndpointRegistry, then records that id on the transaction context and its snapshot. Async
 * endpoints skip the resolvers and are named from the identification context or the invoked
 * object. Ending pops the business-transaction context's endpoint stack, and the limit and
 * hot-disable calls go to the registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ITransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServiceEndpointDetector implements IServiceEndpointDetector
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.serviceendpoints.ServiceEndpointDetector");
	/**
	 * Must match the three index constants below, which fill every slot of the array.
	 */
	private static final int NUMBER_OF_RESOLVERS = 3;
	private static final int FIRST=0;
	private static final int SECOND=1;
	private static final int THIRD=2;
	/**
	 * Built once in the constructor and shared by every call on this singleton.
	 */
	private final IServiceEndpointResolver [] resolvers;
	private final ServiceEndpointRegistry serviceEndpointRegistry;

	@Inject
	public ServiceEndpointDetector(final ServiceEndpointRegistry serviceEndpointRegistry) {
		this.serviceEndpointRegistry = serviceEndpointRegistry;
		resolvers=initializeSepResolvers();
	}

	/**
	 * Order matters: the exclude-rule resolver goes first, so an excluded match ends the search
	 * before any definition or match config can name the endpoint.
	 */
	private IServiceEndpointResolver[ ] initializeSepResolvers(){
		IServiceEndpointResolver[ ] initResolvers= new IServiceEndpointResolver[NUMBER_OF_RESOLVERS];
		initResolvers[FIRST]=new ServiceEndpointExcludeRuleResolver();
		initResolvers[SECOND]= new ServiceEndpointDefinitionResolver();
		initResolvers[THIRD]= new ServiceEndpointMatchConfigResolver();
		return initResolvers;
	}
    /**
     * resolveServiceEndPoint reads the resolvers through this method, so a subclass that overrides
     * it changes which resolvers run and in what order.
     */
    protected IServiceEndpointResolver[] getServiceEndpointResolvers() {
        return resolvers;
    }

	// Returns instance of SEP info knowing where to report metrics and logs.
	@Override
	public ServiceEndPointADD register(IBTContext btContext,
									   ICurrentTransactionContext transactionContext,
									   ITransactionMonitor transactionMonitor,
									   ServiceEndpoint serviceEndpoint)
	{
		// Step 1 ensure we have a valid SEP and is not excluded explicitly.
		// Step 2. Register SEP by name and set ADD ID on it which will get you id from SEP Registry
		// Step 3. If it is null we could not register it so ignore
		// Step 4. Add ADD ID to the transaction context and its snapshot.
		// Step 5. Return Service End Point ADD or null depending on SEP being valid or registered.
		if( null != serviceEndpoint && !serviceEndpoint.isExcluded() )
		{
			// A null id means the registry did not register this endpoint; the method then returns
			// null and leaves the transaction context untouched.
			Long sepADDRegisteredId = serviceEndpointRegistry.registerServiceEndpoint(serviceEndpoint);
			if(null != sepADDRegisteredId)
			{
				// The id is stored on the endpoint before the ServiceEndPointADD is built from it.
				serviceEndpoint.setAddID(sepADDRegisteredId);
				IMetricReporterFactory metricReporterFactory = transactionMonitor.getMetricService().getAggregatorFactory();
				ServiceEndPointADD result = new ServiceEndPointADD(serviceEndpoint, metricReporterFactory);
				// Without a transaction context the result is still returned; only the id
				// bookkeeping on the context and snapshot is skipped.
				if(null != transactionContext){
					transactionContext.addServiceEndPointId(sepADDRegisteredId);
					Snapshot snapshot = transactionContext.getSnapshot();
					if(null != snapshot)
					{
                        if(logger.isDebugEnabled()){
                            logger.debug(String.format("Adding serviceEndPointId = %s for snapshot guid = %s", sepADDRegisteredId, snapshot.getSnapshotGUID()));
                        }
						// Ties the snapshot to this endpoint id so that a sample is collected for
						// it.
						snapshot.collectSampleForServiceEndPoint(sepADDRegisteredId);
					}
				}
				return result;
			}
		}
		return null;
	}

    protected ServiceEndpoint resolveServiceEndPoint(ServiceEndPointConfiguration serviceEndPointConfig,
                                            IMatchPointPayload matchPointPayload,
                                            IMatchPointRuleMatcher ruleMatcher,
                                            IEntryPointDelegate entryPointDelegate,
                                            ITransactionAcceptor transactionAcceptor,
                                            ITransactionMonitor transactionMonitor,
                                            int transformationId){

		// A null configuration gives null without consulting any resolver.
		if (serviceEndPointConfig == null) {
			return null;
		}
		ServiceEndpoint serviceEndpoint = null;

		IServiceEndpointResolver[] resolverList=getServiceEndpointResolvers();
		for (IServiceEndpointResolver resolver:resolverList) {
			// Null slots are skipped, which allows an overriding getServiceEndpointResolvers to
			// leave gaps.
			if (resolver != null) {
				serviceEndpoint = resolver
						.resolveServiceEndpoint(serviceEndPointConfig, matchPointPayload,
								  ruleMatcher, entryPointDelegate,
								  transactionAcceptor, transactionMonitor,
								  transformationId);
				if (serviceEndpoint != null) {
				    logger.debugParams("Discovered {} for config = {}",serviceEndpoint,serviceEndPointConfig);
					return serviceEndpoint;
				}
			}
		}
		// Reached only when every resolver returned null, so this is always null.
		return serviceEndpoint;
	}

	@Override
	public ServiceEndPointADD identifyEntryServiceEndPoint(
											   IBTContext btContext,
											   ICurrentTransactionContext transactionContext,
											   Object invokedObject,
											   String className,
											   String methodName,
											   Object[] paramValues,
											   int transformationId,
											   ITransactionMonitor transactionMonitor,
											   IEntryPointDelegate entryPointDelegate,
											   ITransactionAcceptor transactionAcceptor,
											   IMatchPointRuleMatcher matchPointRuleMatcher,
											   IMatchPointPayload matchPointPayload)
	{
        // checks if the max service endpoint is reached for per business transaction
        if ( serviceEndpointRegistry.isMaxServiceEndpointPerThreadReached(btContext) ) {
            // Checked before any configuration lookup, so once the per-thread limit is reached no
            // resolution or registration happens at all.
            return null;
        }
        ServiceEndPointConfiguration serviceEndPointConfig = entryPointDelegate.getServiceEndPointConfig();

        // check if service endpoint detection is turned on
		if ( null != serviceEndPointConfig && serviceEndPointConfig.isEnabled()) {
            // Without a payload the resolvers have nothing to match, so the method returns null.
            if(null!=matchPointPayload){
                // calling the resolver to figure out the name of the service endpoint
                ServiceEndpoint serviceEndpoint = resolveServiceEndPoint(entryPointDelegate.getServiceEndPointConfig(),
									matchPointPayload,
                                  matchPointRuleMatcher,
                                  entryPointDelegate,
                                  transactionAcceptor,
                                  transactionMonitor,
                                  transformationId);
                // Still null when the endpoint was unresolved, excluded, or refused by the
                // registry.
                return register(btContext,transactionContext,transactionMonitor,serviceEndpoint);
            }
		}
		return null;
	}
    @Override
    public ServiceEndPointADD identifyAsyncServiceEndpoint(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId, TransactionIdentificationContext
            transactionIdentificationContext, ITransactionDelegate txDelegate, ITransactionMonitor txMonitor) {
        //respecting the async config enabled or forcefully disabled
        if(!serviceEndpointRegistry.isAsyncServiceEndpointEnabled()){
            return null;
        }
        // Only null falls back to the default name; an empty registered name skips the fallback
        // and then fails the emptiness check, returning null.
        String asyncWorkerName = transactionIdentificationContext.getAddRegisteredName();
        if(asyncWorkerName==null){
             asyncWorkerName = CustomActivityUtil.getDefaultName(invokedObject);
        }
        if(StringOperations.isNotEmpty(asyncWorkerName)){
            // Async endpoints are always created as not excluded, so register always submits them
            // to the registry.
            ServiceEndpoint serviceEndpoint = new ServiceEndpoint(asyncWorkerName, ServiceEndpointType.ASYNC);
            // The transaction context is looked up through the delegate's id manager, keyed by the
            // identification context.
            ICurrentTransactionContext transactionContext = txDelegate.getTransactionIdManager().getTransactionContext(transactionIdentificationContext);
            return register(txMonitor.getBTContext(),transactionContext,txMonitor,serviceEndpoint);
        }

        return null;
    }

	//End Service End Point - pops the current service endpoint and reports its end, passing whether an error occurred
    @Override
	public void endServiceEndpoint(boolean errorOccurred){
        // Any Throwable is logged and swallowed, so a failure while ending an endpoint never
        // reaches the caller.
        try{
            IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
            // An empty stack is a no-op rather than a pop on an empty stack.
            if(btContext.getServiceEndPointStackSize() > 0){
                ServiceEndPointADD serviceEndPointADD = btContext.popServiceEndPoint();
                if(serviceEndPointADD!=null){
                    serviceEndPointADD.reportServiceEndPointEnd(errorOccurred);
                }
            }
        }catch (Throwable e){
            logger.error("Error ending service end point -- ",e);
        }
   }

    @Override
    public void hotDisable() {
        // Disabling only resets the registry; the resolvers and their order are unchanged.
        serviceEndpointRegistry.reset();
    }

    @Override
    public boolean isAsyncServiceEndpointEnabled() {
        return serviceEndpointRegistry.isAsyncServiceEndpointEnabled();
    }

    @Override
    public boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext) {
        return serviceEndpointRegistry.isMaxServiceEndpointPerThreadReached(btContext);
    }

    @Override
    public boolean isServiceEndpointPerTypeLimitReached(ServiceEndpoint sep) {
        return serviceEndpointRegistry.isServiceEndpointPerTypeLimitReached(sep);
    }
}
