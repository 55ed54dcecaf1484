package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.OPERATIONS;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshotConfig;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ATransientEventChannel
{
	// Injected fields 
	protected final ILogger logger;
	
	protected Map<TransientOperationConstants.SESSION_TYPE, ITransientSessionOperationsHandler> handlers;

	// Queue for scheduling - items will be drained from this queue into Collection<> 
	LinkedBlockingQueue<ITransientOperationInfo> workQueue;

	// Queue to store events before posting to controller - items will be drained from 
	// this queue into Collection<> 
	LinkedBlockingQueue<TransientEventData> eventsToSend;

	private static final int DEFAULT_POLLING_FREQUENCY_IN_MILLIS = 1000;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms of no recorded activity before a session is ended.
	 */
	private static final int DEFAULT_MAX_INACTIVITY_TIME_PERIOD_IN_MILLIS = 30*60*1000;  // 30 minutes
	int keepAliveTimeInMillis = DEFAULT_MAX_INACTIVITY_TIME_PERIOD_IN_MILLIS;

	// hot-disable support
	volatile boolean stopRunning = false;


	/**
	 * Scheduler to take care of periodic flushing and polling
	 */
	private IAgentScheduledExecutorService scheduler;
	private volatile IAgentScheduledFuture pollerFuture;

	
	ADConcurrentHashMap<SESSION_TYPE, String> activeSessions;
	
	ADConcurrentHashMap<SESSION_TYPE, ADLong> activityTimestamps; 
	
	protected IControllerTimeSkewHandler timeSkewHandler;
	
	private Callback transientOperationCallback;
	
	protected ATransientEventChannel(ILogger logger,
										IControllerTimeSkewHandler timeSkewHandler,
										Map<SESSION_TYPE, ITransientSessionOperationsHandler> handlers,
										IAgentScheduledExecutorService scheduler)
	{
		this.logger = logger; 
		this.timeSkewHandler = timeSkewHandler;
		this.handlers = handlers; 
		activeSessions = new ADConcurrentHashMap<SESSION_TYPE, String>(1);
		activityTimestamps = new ADConcurrentHashMap<SESSION_TYPE, ADLong>(1);
		workQueue = new LinkedBlockingQueue<ITransientOperationInfo>();
		eventsToSend = new LinkedBlockingQueue<TransientEventData>();
		this.scheduler = scheduler;
		transientOperationCallback = new Callback(this, eventsToSend);
	}

	/**
	 * Start a new session for the session type of the specified operation
	 * 
	 * @param transientOperationInfo 
	 */
	private final void startSession(ITransientOperationInfo transientOperationInfo)
	{
		SESSION_TYPE sessionType = EnumHelper.getEnum(SESSION_TYPE.class, transientOperationInfo.getSessionType());
		
		// putIfAbsent makes the check and the claim one atomic step, so two callers starting the
		// same session type never both reach startSessionInternal; the winner's ID is the one
		// recorded.
		if (activeSessions.putIfAbsent(sessionType, transientOperationInfo.getSessionId()) == null) {
			startSessionInternal(transientOperationInfo.getSessionId(), sessionType);
		} else {
			// A session with this session type exists. 
			// If the existing record's sessionID is different from the one in this request, 
			// stop the existing one and start a new one.
			String snapshotRequestID = activeSessions.get(sessionType);   // just to make sure there is indeed a session
			// The entry can vanish between putIfAbsent and get when another thread stops the
			// session; in that case the request is dropped without starting anything.
			if (null != snapshotRequestID) {
				if (!snapshotRequestID.equals(transientOperationInfo.getSessionId())) {
					stopSession(snapshotRequestID, sessionType);
					// Recursion ends because stopSession has just removed the old entry, so the
					// retried putIfAbsent normally succeeds; if another thread claimed the slot
					// meanwhile, the ID comparison repeats.
					startSession(transientOperationInfo);
				}
			}
		}
	}
	
	private final void startSessionInternal(String newSessionId, SESSION_TYPE sessionType) {
		
		// reset stopRunning
		stopRunning = false;
		
		// if there is no polling task, it needs to be started
		if (!isChannelActive()) {
			startChannel(DEFAULT_POLLING_FREQUENCY_IN_MILLIS);
		}
		
		notifyOperationHandlers(newSessionId, sessionType, 
								EnumHelper.getNameForEnumConstant(OPERATIONS.START_SESSION, OPERATIONS.START_SESSION));
		
		// Note : The timestamps must have milliseconds since its being used 
		// to compare against clockUtils.getCurrentTime()
		activityTimestamps.put(sessionType, new ADLong(ClockUtils.getCurrentTime()));
		
		logger.info("Started session for sessionType [" + sessionType + "]");
	}

	/**
	 * Process all the transient-operations 
	 * 
	 * @param operations
	 */
	public <T extends ITransientOperationInfo> void handleOperations(List<T> operations)
	{
		CollectionHelper.addAll(this.eventsToSend, this.executeOperations(operations));
	}
	
	private void notifyOperationHandlers(String sessionID, SESSION_TYPE sessionType, String operationName) {
		OPERATIONS operation = EnumHelper.getEnum(TransientOperationConstants.OPERATIONS.class, operationName);
		ITransientSessionOperationsHandler handler = handlers.get(sessionType);
		
			switch (operation) {
			case START_SESSION :
				handler.startSession(sessionID);
				break;
			case END_SESSION :
				handler.endSession(sessionID);
				break;
			// other operations are not forwarded here
			default:
				break;
		}
	}
	
	/**
     * Determines whether the transient event channel is currently active (running)
     */
	private boolean isChannelActive() {
		// Activity is inferred solely from the stored future; stopChannel must null it, or a later
		// session would never restart polling.
		return (pollerFuture != null);
	}
	
	/**
	 * Stop the channel
	 */
	final void stopChannel()
	{
		// set stopRunning to avoid new operations being added to channel
		stopRunning = true;
		
		if (null != pollerFuture) {
			cancelPollingTask(pollerFuture);
			pollerFuture = null;
		}
		logger.info("######### Stopped the transient event channel ########");
	}

	protected void cancelPollingTask(IAgentScheduledFuture future) {
		future.cancel(true);
	}
	
	/**
	 * Start the channel
	 */
	private final void startChannel(int pollingFrequencyInMillis)
	{
		// Zero initial delay makes the first poll run right away; the task then repeats every
		// pollingFrequencyInMillis, 1000 ms by default.
		this.pollerFuture = this.scheduler.scheduleAtFixedRate(new EventChannelPollingTask(this),
															   0L, pollingFrequencyInMillis,
															   AgentTimeUnit.MILLISECONDS);
		
		logger.info("########  Started the transient event channel ########");
	}
	
	protected void stopSession(String sessionId, SESSION_TYPE sessionType)
	{
		String snapshotRequestID = activeSessions.get(sessionType);
		if (null != snapshotRequestID && snapshotRequestID.equals(sessionId)) {
			notifyOperationHandlers(sessionId, sessionType, 
									EnumHelper.getNameForEnumConstant(OPERATIONS.END_SESSION, OPERATIONS.END_SESSION));
			activeSessions.remove(sessionType);
			activityTimestamps.remove(sessionType);
			logger.info("Ended session for sessionType [" + sessionType + "]");
		} else {
			logger.warn("Session type [" + sessionType + "] with session ID does not exist.");
		}
	}
	
	public void hotEnable() {
		// reset stopRunning to allow the channel to process operations again
		stopRunning = false;
	}
	
	public void hotDisable() {
		// Set first so a poll already in flight returns early on its next run instead of
		// processing work while sessions are torn down.
		stopRunning = true;
		ADIterator<SESSION_TYPE> it = activeSessions.keySetIterator();
		while(it.hasNext()) {
			SESSION_TYPE sessionType = it.next(); 
			ITransientSessionOperationsHandler handler = handlers.get(sessionType);
			// The session ID comes from the handler rather than activeSessions; stopSession only
			// acts when the two match, and the clear calls below remove any entries left over.
			stopSession(handler.getSessionID(), sessionType);
		}
		activeSessions.clear();
		activityTimestamps.clear();
		eventsToSend.clear();
		workQueue.clear();
	}
	
	/**
	 * Executes the specified {@link ITransientOperationInfo}s either synchronously or asynchronously
	 * based on {@link ITransientOperationInfo#shouldExecuteAsynchronously()}. For all operations within
	 * the request besides a {@link OPERATIONS#START_SESSION} and {@link OPERATIONS#END_SESSION},
	 * please note that a {@link TransientEventData} representing the result can only be returned by the method 
	 * if the {@link ITransientOperationInfo} returns false for {@link ITransientOperationInfo#shouldExecuteAsynchronously()}.
	 * If the {@link ITransientOperationInfo} specifies execution asynchronously, and events results should be sent, 
	 * it is up to the invoker of this method to call any subsequent methods to send events if one exists.
	 * 
	 * @param requests : List of {@link ITransientOperationInfo} to execute
	 * @return list of {@link TransientEventData} from synchronous executions
	 */
	private <T extends ITransientOperationInfo> Collection<TransientEventData> executeOperations(List<T> requests)
	{
		List<TransientEventData> result = new ArrayList<TransientEventData>();
		for (ITransientOperationInfo operationInfo : requests) {
			SESSION_TYPE sessionType = EnumHelper.getEnum(SESSION_TYPE.class, operationInfo.getSessionType());
			OPERATIONS operation = EnumHelper.getEnum(OPERATIONS.class, operationInfo.getOperation());
			logOperationsReceived(operationInfo);

			String sessionID = activeSessions.get(sessionType);
			
			if (OPERATIONS.START_SESSION == operation) {
				startSession(operationInfo);
			}  else if (OPERATIONS.END_SESSION == operation) {
				stopSession(operationInfo.getSessionId(), sessionType);
			} else {
				// Operations on the current session run directly; any other ID goes through
				// startSession first, which replaces a different active session of the same type.
				if (null != sessionID && sessionID.equals(operationInfo.getSessionId())) {
					TransientEventData event = executeOperationInternal(operationInfo);
					if (null != event) {
						result.add(event);
					}
				} else {
					// did not get the start session operation .. so start the session
					startSession(operationInfo);
					TransientEventData event = executeOperationInternal(operationInfo);
					if (null != event) {
						result.add(event);
					}
				}
			} 
		}
		// Collects only results of synchronous executions; asynchronous results arrive later
		// through the Callback into eventsToSend.
		return result;
	}
	
	/**
	 * Logs the details of the specified {@link ITransientOperationInfo}.
	 * 
	 * @param operationInfo :
	 */
	protected void logOperationsReceived(ITransientOperationInfo operationInfo )
	{
		StringBuilder sb = new StringBuilder();
		if (logger.isInfoEnabled()) {
			StringOperations.resetLength(sb);
			sb.append("Received operation [")
			  .append(operationInfo.getOperation())
			  .append("], sessionType [")
			  .append(operationInfo.getSessionType())
			  .append("], opId [")
			  .append(operationInfo.getOpId())
			  .append("]");

			
			// Null and zero-length parameter arrays are both logged as EMPTY.
			if (!(null == operationInfo.getNvpList() 
					|| operationInfo.getNvpList().length <= 0)) {
					ITransientOperationParameters[] params = operationInfo.getNvpList();
					// only a leading TransientBTSnapshotConfig is logged
					if (params[0] instanceof TransientBTSnapshotConfig) {
						TransientBTSnapshotConfig config = (TransientBTSnapshotConfig) params[0];
						sb.append(", param [")
						  .append(config.getBtName())
						  .append(", ")
						  .append(config.getEntryPointType())
						  .append("]");
					}
			} else {
					sb.append("  opParams = EMPTY");
			} 
			logger.info(sb.toString());
		}
	}
	
	/**
	 * Executes the {@link ITransientOperationInfo} either synchronously or asynchronously based on 
	 * {@link ITransientOperationInfo#shouldExecuteAsynchronously()}.
	 * 
	 * @param operationInfo : identifies the parameters and configuration data necessary to run a single transient operation
	 */
	private TransientEventData executeOperationInternal(ITransientOperationInfo operationInfo)
	{
		SESSION_TYPE sessionType = EnumHelper.getEnum(SESSION_TYPE.class, operationInfo.getSessionType());

		ITransientSessionOperationsHandler handler = handlers.get(sessionType);
		if (null != handler) {
			// record activity
			activityTimestamps.put(sessionType, new ADLong(ClockUtils.getCurrentTime()));
			// LIVE_MODE handlers always run asynchronously, whatever the request asks, so their
			// results only reach the controller through the callback and never appear in the
			// returned collection.
			if(operationInfo.shouldExecuteAsynchronously() || handler.getTransientOperationsSessionType() == SESSION_TYPE.LIVE_MODE) {
				handler.executeOperationAsynchronously(operationInfo, transientOperationCallback);
			} else {
				TransientEventData event = handler.executeOperationSynchronously(operationInfo);
		    	if (null != event) {
		    		return event;
		    	}
			}
		} 
		return null;
	}
	
	

	protected abstract List<ITransientOperationInfo> getOperationsFromController(ILogger logger) throws Exception;

	protected abstract List<ITransientOperationInfo> sendEventsToController(List<TransientEventData> eventsToSend, ILogger logger) throws Exception;


	
	/**
	 * One instance per scheduled poll; its buffers are reused across runs and assume runs never
	 * overlap.
	 */
	static class EventChannelPollingTask implements IAgentRunnable
	{
		final List<TransientEventData> _eventsToSend = new ArrayList<TransientEventData>();
		final List<ITransientOperationInfo> _requestsToExecute = new ArrayList<ITransientOperationInfo>();
		
		private final ATransientEventChannel channel;
		
		EventChannelPollingTask(ATransientEventChannel channel) {
			this.channel = channel;
		}

		
		@Override
	    public void run()
	    {
			 if(channel.logger.isTraceEnabled())
		        {
		            channel.logger.trace("ENTER " + ReflectionUtilityCommon.getName(EventChannelPollingTask.class) + ".run()");
		        }
			 
		        try
		        {
		        	// Set by stopChannel or hotDisable; the scheduled task keeps firing but does
		        	// no work until a new session or hotEnable resets the flag.
		        	if (channel.stopRunning) {
		        		return;
		        	}
		        	
					// 1. Pick up operations from the controller
					handleOperations();
					
					// 2. Send events to the controller
					sendEvents();
					
					// 3. Check for any inactivity
					checkForInActivity();
					
		        } catch (Throwable e) {
		        	channel.logger.error("Error in transient event processing loop :  " , e);
		        } finally {
		        	  if(channel.logger.isTraceEnabled())
			            {
			                channel.logger.trace("EXIT " + ReflectionUtilityCommon.getName(EventChannelPollingTask.class) + ".run()");
			            }
		        }
	    }
		
		private void handleOperations() {
			// The buffer is reused between runs, so it is emptied before draining new work into
			// it.
			_requestsToExecute.clear();
			
			// poll and process any new operations arrived
			try {
				// A failed controller fetch is logged, and queued work from earlier runs is still
				// executed below.
				handleNewOperationsArrived(channel.getOperationsFromController(channel.logger));
			} catch (Exception e) {
				channel.logger.error("Error occurred while receiving operations from controller : " , e);
			}
			
			// process operations in the work queue (if any)
			if (!channel.workQueue.isEmpty()) {
				// Draining takes a snapshot; operations added while this loop runs, including
				// those returned by sendEvents, wait for the next poll.
				channel.workQueue.drainTo(_requestsToExecute);
				for (ITransientOperationInfo op : _requestsToExecute) {
					try {
					// Each operation runs by itself so one failure is logged without stopping the
					// rest of the batch.
					List<ITransientOperationInfo> opList = CollectionHelper.asList(new ITransientOperationInfo[]{op});
					Collection<TransientEventData> result = channel.executeOperations(opList);
					CollectionHelper.addAll(channel.eventsToSend, result);
					// Events are flushed after every operation, so each result reaches the
					// controller before the next operation runs.
					sendEvents();
					} catch (Exception e) {
						channel.logger.error("Error occurred while executing transient operation -  "
												+ "Session Type: " + op.getSessionType()
												+ " Operation Id: " + op.getOpId()
												+ " Operation: " + op.getOperation(), e);
					}
				}
			}
		}

		private void handleNewOperationsArrived(List<ITransientOperationInfo> operations) {
			
			// A null or empty reply from the controller adds nothing to the work queue.
			if (null != operations && operations.size() > 0) {
				List<String> ops = new ArrayList<String>(operations.size());
				for (ITransientOperationInfo operation : operations) {
					ops.add(operation.getOperation());
				}
				if (channel.logger.isInfoEnabled()) {
					final int maxLength=1024;
					channel.logger.info("New operations arrived: " + ArrayUtils.objectArrayListToString((ArrayList) ops, maxLength));
				}
				CollectionHelper.addAll(channel.workQueue, operations);
			}
		}
		
		private void sendEvents() {
			
			try {
			
				for(ITransientSessionOperationsHandler operationsHandler : channel.handlers.values()) {
					// Handler-buffered events refresh that session's activity timestamp, which
					// keeps sessions that are producing output from expiring.
					List<TransientEventData> eventsToSend = operationsHandler.getEventsToSend();
					
					// record activity
					if (null != eventsToSend && eventsToSend.size() > 0) {
						SESSION_TYPE sessionType = operationsHandler.getTransientOperationsSessionType();
						channel.activityTimestamps.put(sessionType, new ADLong(ClockUtils.getCurrentTime()));
						CollectionHelper.addAll(channel.eventsToSend, eventsToSend);
					}
				}
			
				// send all the events to the controller 
				if (!channel.eventsToSend.isEmpty()) {
					channel.eventsToSend.drainTo(_eventsToSend);
					// The controller's reply can carry new operations; they are queued for the
					// next poll rather than run here.
					List<ITransientOperationInfo> operations = channel.sendEventsToController(_eventsToSend, channel.logger);
					handleNewOperationsArrived(operations);
					// Cleared only on success; if sending throws, the drained events stay in this
					// buffer and go out with the next successful send.
					_eventsToSend.clear();
				}
				
			} catch(Exception e) {
				channel.logger.error("Error occurred during sending events : " , e);
			}
		}
		
		
		private void checkForInActivity() {
			
			long currentTime = ClockUtils.getCurrentTime();
			StringBuilder sb = new StringBuilder();
			ADIterator<SESSION_TYPE> it = channel.activityTimestamps.keySetIterator();
			while(it.hasNext()) {
				SESSION_TYPE sessionType = it.next();
				ADLong lastActivityTime = channel.activityTimestamps.get(sessionType); 
				// Timestamps and currentTime both come from ClockUtils.getCurrentTime() in
				// milliseconds; with the default keep-alive of 1,800,000 ms, a session last active
				// at t=0 is expired on the first poll after t=1,800,000.
				if (( currentTime - lastActivityTime.get() ) > channel.keepAliveTimeInMillis) {
					
					StringOperations.setLength(sb, 0);
					
					String sessionID = channel.activeSessions.get(sessionType);
					if (null == sessionID) {
						// no session of this type is active; drop the stale timestamp
						channel.activityTimestamps.remove(sessionType);
						continue;
					}
					// stop the session
					ITransientSessionOperationsHandler handler = channel.handlers.get(sessionType);
					// The handler's endSession is called here and again through stopSession's
					// END_SESSION notification, so handlers see endSession twice for an expired
					// session and must tolerate the repeat.
					handler.endSession(sessionID);
					
					sb.append("Transient Session for ").append("sessionType [").append(sessionType)
					    .append("] ")
						.append("will be stopped due to expiration of Max Inactivity Period [")
						.append(channel.keepAliveTimeInMillis).append("] ms");
					channel.logger.info(sb.toString());
	
					// stop the session after logging
					channel.stopSession(sessionID, sessionType);
				}
			}
			
			// An empty timestamp map means no live sessions, so the poller is cancelled;
			// startSessionInternal reschedules it when the next session begins.
			if (channel.activityTimestamps.isADCHMEmpty()) {
				channel.logger.info("No active sessions exist. The transient event channel will be terminated." );
				// no active sessions exist - terminate transient channel until a new one arrives
				channel.stopChannel();
			}
		}


		
	}
	
	
	/**
	 * Holds the channel's own eventsToSend queue, so asynchronous results are sent on the poller's
	 * next sendEvents.
	 */
	static class Callback implements ITransientSessionOperationCallback {

		private final ATransientEventChannel channel;
		private LinkedBlockingQueue<TransientEventData> eventsToSend;

		Callback(ATransientEventChannel channel, LinkedBlockingQueue<TransientEventData> eventsToSend) {
			this.channel = channel;
			this.eventsToSend = eventsToSend;
		}
		
		@Override
		public void addOperationResults(SESSION_TYPE sessionType, Set<TransientEventData> eventsToSend) {
			// record activity
			channel.activityTimestamps.put(sessionType, new ADLong(ClockUtils.getCurrentTime()));

			if (eventsToSend.size() > 0)
			{
				CollectionHelper.addAll(this.eventsToSend, eventsToSend);
			}	
		}
		
	}

}
