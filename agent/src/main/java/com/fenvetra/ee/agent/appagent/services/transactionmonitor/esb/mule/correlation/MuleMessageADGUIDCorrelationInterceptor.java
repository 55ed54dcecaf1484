/*
 * Intercepts Mule message processing to carry transaction correlation across threads that hand a
 * message to one another. On entry it reads the correlation id from the message, or writes a new
 * random one. That id keys two caches shared by all threads: one maps the id to an async
 * correlation header, the other to a trace context. A thread that already has a transaction or an
 * incoming header stores these under the id. A thread with neither looks them up and, if a header
 * is found, starts a continuing transaction through the base entry-point interceptor. Only the
 * paths that call the base class return its state, and onMethodEndTracked acts only on non-null
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.cache.StrongLRUCache;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MuleMessageADGUIDCorrelationInterceptor extends APOJOEntryPointInterceptor
{
	private static final String NAME = "com.fenvetra.MuleMessageADGUIDCorrelationInterceptor";
	private static final String DESC = "entry.MuleMessageADGUIDCorrelationInterceptor";
	/**
	 * Ordinal of this interceptor in the registry's Id enum, returned by getInterceptorId.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.MuleMessageADGUIDCorrelationInterceptor.ordinal();
	
	private static final int MAX_SIZE = 5000;
	private static final int FREE_PCT_IF_MAX_REACHED = 1;
	
	/**
	 * Maps the id to a correlation header; written by the thread that owns the transaction and
	 * read by the thread the message is handed to.
	 */
	private final StrongLRUCache<String, String> correlationKeyVsCorrelationHeader;
	/**
	 * Maps the id to a trace context; used only while trace context propagation is enabled.
	 */
	private final StrongLRUCache<String, TraceContext> correlationKeyVsTraceContext;

	private final IConfigurationChannel configurationChannel;
	private final ThreadLocalManager threadLocalManager;
	private final TraceContextConfiguration traceContextConfiguration;

	@Inject
	public MuleMessageADGUIDCorrelationInterceptor(IAgentSchedulerManager schedulerManager, IConfigManager configManager,
												   ThreadLocalManager threadLocalManager, TraceContextConfiguration traceContextConfiguration) 
	{
		// Both caches use the same size constants and the agent global scheduler.
		this.correlationKeyVsCorrelationHeader = new StrongLRUCache<String, String>(MAX_SIZE, FREE_PCT_IF_MAX_REACHED, schedulerManager.getAgentGlobalScheduler());
		this.correlationKeyVsTraceContext = new StrongLRUCache<String, TraceContext>(MAX_SIZE, FREE_PCT_IF_MAX_REACHED, schedulerManager.getAgentGlobalScheduler());
		this.configurationChannel = configManager.getIConfigChannel();
		this.threadLocalManager = threadLocalManager;
		this.traceContextConfiguration = traceContextConfiguration;
	}


	@Override
	public Object onMethodBeginTracked(Object oInvoked, String className, String methodName, Object[] paramValues, int transformationId) 
	{
		try 
		{
			//Resolve the Mule message from the intercepted event or message parameter
			Object oMessage = MuleESBUtil.getMuleMessage(paramValues[0], logger);
			
			// check if the correlation details are already present in the message (server-side)
			String correlationKey = MuleESBUtil.getADMuleCorrelationId(oMessage, logger);
			logger.debugParams("Existing Mule correlation id found: {}", new Object[] { correlationKey });
			
			// A message that already carries an id reuses it, so both sides of a hand-off look up
			// the same cache entries.
			if (correlationKey == null) {
				// create a new correlation GUID if one doesn't already exist (client-side)
				correlationKey = MuleESBUtil.setNewADMuleCorrelationId(oMessage);
				logger.debugParams("Generated new correlation id: {}", new Object[] { correlationKey });
			}
			
			//Get the BT Context
			IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
			
			//Get the existing transaction  from the context
			ICurrentTransactionContext transactionContext = btContext.getCurrentTransaction();
			
			//Handle tracestate/traceparent correlation info
			if (traceContextConfiguration.isPropagationEnabled()) {
				// Cached before the branches below, so a trace context from the BT context reaches
				// a handed-off thread even if no transaction starts here.
				TraceContext traceContext = btContext.getTraceContext();
				if (traceContext != null) {
					logger.debugParams("Using trace context found in BT Context: {}", new Object[] { traceContext});
					correlationKeyVsTraceContext.insert(correlationKey, traceContext);
				}
			}
			
			//Check for new header
            String correlationHeader = btContext.getCorrelationHeader();
			// A header in the BT context means correlation arrived for this thread, so the base
			// class starts the entry from it. A fresh async header for the resulting transaction
			// is then cached, so a processor on another thread can continue from it.
			if (correlationHeader != null) 
			{
				if (logger.isDebugEnabled()) 
				{
					logger.debug("Using correlation header found in BT Context: " + correlationHeader);
				}
				Object state = super.onMethodBeginTracked(oInvoked, className, methodName, paramValues, transformationId);
				transactionContext = btContext.getCurrentTransaction();
				if (transactionContext != null)
				{
					// Bumped before the header is built, since createAsyncCorrelationHeader reads
					// the transaction's correlated exit call counter.
					transactionContext.incrementAndGetExitCallCounter();
					//remember an async correlation header for this transaction under the correlation key
					correlationHeader = createAsyncCorrelationHeader(transactionContext);
					correlationKeyVsCorrelationHeader.insert(correlationKey, correlationHeader);
				}
				return state;
			}
			else if (transactionContext == null) 
			{
				//We have handed off the thread, so retrieve the stored context from the cache
				if (traceContextConfiguration.isPropagationEnabled()) {
					TraceContext traceContext = correlationKeyVsTraceContext.get(correlationKey);
					logger.debugParams("Thread handed off, retrieved trace context: {}", new Object[] { traceContext });
					if (traceContext != null)
						btContext.setTraceContext(traceContext);
				}
				// A cache miss or empty value leaves the BT context alone and falls through. With
				// no transaction, the method then returns null and nothing is started.
				correlationHeader = correlationKeyVsCorrelationHeader.get(correlationKey);
			    logger.debugParams("Thread handed off, retrieved correlation header: {}", new Object[] { correlationHeader });
	            if (!StringOperations.isEmpty(correlationHeader))
	            {
	                btContext.setCorrelationHeader(correlationHeader);
	                // Returning the base state here lets onMethodEndTracked close the continuing
	                // transaction.
	                return super.onMethodBeginTracked(oInvoked, className, methodName, paramValues, transformationId);
	            }
			}
			
			// Reached when this thread already runs a transaction without an incoming header, or
			// when a handed-off thread found no usable header.
			if (transactionContext != null) 
			{
				if (traceContextConfiguration.isPropagationEnabled()) {
					TraceContext traceContext = transactionContext.getTraceContext();
					if (traceContext == null) {
						logger.debug("Not creating a new trace context");
					} else {
						logger.debugParams("Existing transaction detected with trace context: {}", new Object[] {traceContext});
						// remember the trace context in case the thread is handed off
						correlationKeyVsTraceContext.insert(correlationKey, traceContext);
					}
				}

				// A header already on the transaction is cached as is. Only when it is missing
				// does the code bump the exit counter and create a new async header.
				correlationHeader = transactionContext.getCorrelationHeader();
				if (correlationHeader == null) 
				{	
					//Increment the User Exit Call counter for this transaction
					transactionContext.incrementAndGetExitCallCounter();
					
					correlationHeader = createAsyncCorrelationHeader(transactionContext);
					logger.debugParams("Existing transaction detected, created correlation header: {}", new Object[] { correlationHeader });
					correlationKeyVsCorrelationHeader.insert(correlationKey, correlationHeader);
				} 
				else 
				{
					logger.debugParams("Existing transaction detected with correlation header: {}", new Object[] {correlationHeader});
					correlationKeyVsCorrelationHeader.insert(correlationKey, correlationHeader);
					
				}
			}
		} 
		catch (Throwable t) 
		{
			logger.error("Error occurred in mule http entry interceptor", t);
		}
		
		// Null means this call started no entry, so the matching end hook does nothing.
		return null;
	}

	private String createAsyncCorrelationHeader(ICurrentTransactionContext transactionContext) {
		// Uses CUSTOM_ASYNC as both the exit type and its name, and the component id from the
		// configuration channel. The remaining flags and the null go unchanged to
		// TransactionCorrelator.
		return TransactionCorrelator.getCorrelationHeader(
				transactionContext,
				TransactionExitPointType.CUSTOM_ASYNC,
				EnumHelper.getName(TransactionExitPointType.CUSTOM_ASYNC, TransactionExitPointType.CUSTOM_ASYNC), 	// just use the types as the names
				configurationChannel.getComponentIDString(),
				transactionContext.getCorrelatedExitCallCounter(), 	// need to get the correlated exit call counter so 
				false,																									// it can be used to correlate the child entry/exit call chains
				false, null, false, TransactionMonitoringService.getTransactionMonitor(), configurationChannel);
	}


	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
	{
		//Nothing to end when no transaction was started
		if (state == null) 
		{
			return;
		}
		super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
	}

	public int getInterceptorId() 
	{
		return ID;
	}
	
	@Override
	public String getName()
	{
		return NAME;
	}
	
	public String getDescription()
	{
		return DESC;
	}
	
	@Override
	public String getLoggerName()
	{
		// The interceptor name also serves as its logger name.
		return NAME;
	}

}
