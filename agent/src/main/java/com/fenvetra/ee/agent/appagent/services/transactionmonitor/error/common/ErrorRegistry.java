package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import dagger.Lazy;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class is a single point of entry of all reported errors in the System.
 * Reported errors are queued for deferred processing by the error processor,
 * which is scheduled at a fixed rate. Before queueing, checks are made whether
 * the queue is full, the agent or controller registration limit has been
 * reached, or communication with the controller is inactive; in those cases
 * the error is not queued.
 */

@Singleton
public class ErrorRegistry implements IBTDataLifecycleListener
{

	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorRegistry");
	private static long errorPublishIntervalInSeconds = 10;
	private static long counterResetIntervalInSeconds = 60;
	private final ErrorProcessor errorProcessor;
	private final LoggerMessageProcessor loggerMessageProcessor;
	private final AgentErrorProcessor agentErrorProcessor;
	private final Lazy<TransactionMonitoringService> tms;
	private final IConfigurationChannel configChannel;

	@Inject
	ErrorRegistry(IConfigManager configManager, IAgentSchedulerManager schedulerManager, ErrorProcessor errorProcessor,
		LoggerMessageProcessor loggerMessageProcessor, Lazy<TransactionMonitoringService> tms) {

		// The instance is not kept; the constructor registers itself with ErrorObjectFactory and
		// the config manager, which is how it stays reachable.
		new ErrorRegistryConfig(configManager);
		this.errorProcessor = errorProcessor;
		this.loggerMessageProcessor = loggerMessageProcessor;
		this.tms = tms;
		this.configChannel = configManager.getIConfigChannel();
		IAgentScheduledThreadPoolExecutor scheduler = schedulerManager.getAgentGlobalScheduler();
		agentErrorProcessor = new AgentErrorProcessor(configManager, errorProcessor, scheduler);
		// Both tasks run on the shared agent scheduler, first after one full interval: the error
		// processor every 10 seconds, the counter reset every 60.
		scheduler.scheduleAtFixedRate(errorProcessor, errorPublishIntervalInSeconds, errorPublishIntervalInSeconds,
			AgentTimeUnit.SECONDS);
		// Every 60 seconds the reset task clears the processor counters and re-arms the three
		// log-once flags, so each drop reason is logged at most once per minute.
		ResetCounterTask resetCounterTask = new ResetCounterTask(this, errorProcessor);
		scheduler.scheduleAtFixedRate(resetCounterTask, counterResetIntervalInSeconds, counterResetIntervalInSeconds,
			AgentTimeUnit.SECONDS);
		logger.info("Error Registry initialized");

	}

	public AgentErrorProcessor getAgentErrorProcessor() {
		return agentErrorProcessor;
	}
	
	public ErrorProcessor getErrorProcessor() {
		return errorProcessor;
	}

	/**
	 * The logger message processor is notified on disable but not on enable; only the agent error
	 * processor receives both.
	 */
	@Override
	public void onTransactionMonitorHotDisable()
	{
		errorProcessor.onTransactionMonitorHotDisable();
		loggerMessageProcessor.onTransactionMonitorHotDisable();
		agentErrorProcessor.onTransactionMonitorHotDisable();
	}
	
	@Override
	public void onTransactionMonitorHotEnable() {
		agentErrorProcessor.onTransactionMonitorHotEnable();
	}

	void setIgnoreExceptions(String[] ignoreExceptions, StringMatch[] ignoreMsgPatterns)
	{
		ErrorObjectFactory.setIgnoreExceptions(ignoreExceptions, ignoreMsgPatterns);
	}

	protected void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns) {
		ErrorObjectFactory.setIgnoreLoggerMsgPatterns(ignoreLoggerMsgPatterns);
	}
	
	/**
	 * 
	 * Report an error.
	 * 
	 * The error is reported to the transaction context and queued for
	 * processing if possible.
	 * 
	 * @param errorObject
	 * @param ctc
	 * @return true if the error object was queued for processing else
	 *         returns false
	 */

	boolean report(IErrorObject errorObject, ICurrentTransactionContext ctc)
	{

		return queueIfPossible(errorObject, ctc);
	}

	public boolean queueForLogErrorProcessing(IErrorObject errorObject) {
		return loggerMessageProcessor.queue(errorObject);
	}
	
	/**
	 * Order matters: the queue-full check runs first, then the error is reported to the
	 * transaction context, and only then are the registration limits checked. An error over a
	 * limit still reaches the transaction, but a full queue stops it before that.
	 */
	protected final boolean queueIfPossible(IErrorObject errorObject, ICurrentTransactionContext ctc)
	{

		if (errorProcessor.isErrorsToProcessQueueFull())
		{
			dropErrorObjectDueToQueueLimit(errorObject);
			return false;
		}
	
		//agent internal errors are not reported to the transaction context
		if(errorObject.getType()!=ErrorType.AGENT_INTERNAL_ERROR) 
		{
			if(ctc != null) {
				ctc.reportError(errorObject);
			}
			else {
				// With no context passed in, the current thread's transaction is used. The lazy
				// service is only resolved here, on first use.
				ICurrentTransactionContext currentThreadCTC = tms.get().getTransactionMonitorInstance().getCurrentTransaction();
				IBTContext btContext = tms.get().getTransactionMonitorInstance()
					.getBTContext();
				reportCTCAndSEPError(currentThreadCTC, btContext, errorObject);
			}
			
		}
		

		if (isAgentErrorRegistrationLimitReached())
		{
			dropErrorObjectDueToADDLimitReached(errorObject);
			return false;
		}
		
		// This check only runs once the agent limit passes. Neither limit path queues the error.
		if(isControllerErrorRegistrationLimitReached())
		{
			processControllerLimitedErrorObject(errorObject);
			return false;
		}
		if(isControllerCommunicationInactive()){
			processControllerCommunicationInactive(errorObject);
			return false;
		}
		
		boolean success = errorProcessor.queue(errorObject);
		
		if(!success)
		{
			dropErrorObjectDueToQueueLimit(errorObject);
		} else {
		
		// An id of -1 means not yet assigned; an id already set is left alone.
		if(errorObject.getId()==-1L)
		{
			errorObject.setId(errorProcessor.getErrorId(errorObject));
		}
		}
		return success;
	}

	/**
	 * A null context means the thread has no transaction, so nothing is reported, not even to the
	 * service endpoint.
	 */
	private void reportCTCAndSEPError(ICurrentTransactionContext ctc,
			IBTContext btContext, IErrorObject errorObject) {
		if(ctc != null)
		{
			// When there is a context, btContext must not be null, since it is dereferenced
			// without a check.
			ServiceEndPointADD serviceEndPointADD =  btContext.peekServiceEndPoint();
			
			if(serviceEndPointADD != null)
			{
				serviceEndPointADD.reportServiceEndpointError(errorObject);
			}
			
			// Report the error to the CTC
			ctc.reportError(errorObject);
		}
	}

	/**
	 * Is the error thread unable to register more agent events from the
	 * producers as the limit has been reached. Producers look for this method
	 * as a pre condition before putting objects in queue.
	 * 
	 * @return true if the agent error registration limit has been reached
	 */
	public boolean isAgentErrorRegistrationLimitReached()
	{
		return errorProcessor.isAgentErrorRegistrationLimitReached();
	}

	/**
	 * @return true if the controller error registration limit has been reached
	 */
	public boolean isControllerErrorRegistrationLimitReached() {
		return errorProcessor.isControllerErrorRegistrationLimitReached();
	}
	
	public boolean isControllerCommunicationInactive() {
		return !configChannel.isControllerCommunicationActive();
	}
	
	/**
	 * Log-once: the flag is cleared on the first drop, and the reset task re-arms it.
	 */
	private void dropErrorObjectDueToQueueLimit(IErrorObject errorObject) {
		if(queueLimitNotLogged)
		{
			queueLimitNotLogged = false;
			logger.info("ErrorRegistry queue has reached its capacity, current queue size "+CollectionHelper.queueSize(errorProcessor.getErrorsToProcessQueue())+", dropping error object "+errorObject);
		}
	}

	private void processControllerCommunicationInactive(IErrorObject errorObject) 
	{
		if(communicationInactiveNotLogged)
		{
			communicationInactiveNotLogged = false;
			logger.info("Communication with controller is inactive, current queue size "+CollectionHelper.queueSize(errorProcessor.getErrorsToProcessQueue())+", dropping error object "+errorObject);
		}
	}
	
	/**
	 * A negative id from the processor means this error was never registered. It is marked -3 so
	 * it can be told apart from -1 (unassigned).
	 */
	private void processControllerLimitedErrorObject(IErrorObject errorObject)
	{
		if(errorProcessor.getErrorId(errorObject)<0)
		{
			//this unlucky error has never registered
			//hence we can't register it either
			errorObject.setId(-3L);
		}
	}
	
	private void dropErrorObjectDueToADDLimitReached(IErrorObject errorObject) {
		if(aDDLimitNotLogged)
		{
			aDDLimitNotLogged = false;
			logger.info("ErrorRegistry ADD registration limit has been reached, dropping error object "+errorObject);
		}
	}

	public Map<String, Long> getErrorsDiscovered() {
		return errorProcessor.listErrors();
	}
	
	public void queueErrorObjectForStackTraceRegistration(IErrorObject errorObject) {
		errorProcessor.queueErrorObjectForStackTraceRegistration(errorObject);
	}
	
	long getADDIdForErrorCode(int errorCode) {
		return errorProcessor.getADDIdForErrorCode(errorCode);
	}
	
	
	HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
		return errorProcessor.getHttpErrorCodeKey(errorCode);
	}
	/**
	 * Touches the registry's package-private volatile flags directly, so writes from the scheduler
	 * thread are seen by reporting threads.
	 */
	static class ResetCounterTask implements IAgentRunnable
	{

		private final ErrorProcessor errorProcessor;
		private final ErrorRegistry errorRegistry;
		
		ResetCounterTask(ErrorRegistry errorRegistry, ErrorProcessor errorProcessor) {
			this.errorRegistry = errorRegistry;
			this.errorProcessor = errorProcessor;
		}

		@Override
		public void run()
		{
			errorProcessor.resetCounters();
			errorRegistry.queueLimitNotLogged = true;
			errorRegistry.aDDLimitNotLogged = true;
			errorRegistry.communicationInactiveNotLogged = true;
		}

	}

	/**
	 * Volatile because reporting threads read and clear these while the reset task sets them from
	 * the scheduler thread.
	 */
	volatile boolean queueLimitNotLogged = true;
	volatile boolean aDDLimitNotLogged = true;
	volatile boolean communicationInactiveNotLogged = true;
	
	
	
}
