/*
 * Picks the object that identifies an async task on the callee side. For a Thread, it first asks
 * the injected ThreadCorrelationControl whether the thread may be correlated, and it drops
 * AgentThread instances. Any non-null object that gets past this check is passed through
 * announcementAssistant.certifiedFulcrum, and that result is returned. A null return means the
 * call is not tracked. The name, description and numeric id are fixed constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.AgentThread;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncTaskCalleeAnnouncementInterceptor extends AAsyncTaskAnnouncementInterceptor {

	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncTaskCalleeAnnouncementInterceptor");

	/**
	 * Always false, so parameter values are not requested for method begin; the identifying object
	 * depends only on the invoked object.
	 */
	public boolean shouldPassParamsToOnMethodBegin() {
		return false;  
	}
		
	@Override
	public Object getIdentifyingObject(Object invokedObject,	Object[] paramValues, Object returnValue, int transformationId) {
		
		// Objects that are not Threads skip the correlation check and go straight to the
		// assistant.
		if(invokedObject instanceof Thread) {
			Thread startingThread =  (Thread)invokedObject;
			// agent-owned threads and threads excluded from correlation are not tracked
			if(!threadControl.shouldCorrelateThread(startingThread) || startingThread instanceof AgentThread) {
				if(logger.isDebugEnabled()){
					logger.debug("Ignoring starting thread " + startingThread.getClass().getName() + " is daemon = " + startingThread.isDaemon() );
				}
				// Returning here means an excluded thread never reaches certifiedFulcrum.
				return null;
			}
		}
		// A null invoked object is returned as null without calling the assistant.
		if (null != invokedObject) {
			invokedObject = announcementAssistant.certifiedFulcrum(invokedObject, null);
		}
		return invokedObject;
	}

	/**
	 * Assigned once in the constructor and read only by the Thread branch of getIdentifyingObject.
	 */
	private final ThreadCorrelationControl threadControl;
	
	@Inject
	public AsyncTaskCalleeAnnouncementInterceptor(
			SegmentManager segmentManager, 
			TransactionMonitoringService service,
            AsyncTaskAnnouncementAssistant assistant,			
			ThreadCorrelationControl threadCorrelationControl) {
		super(segmentManager, service.getTransactionMonitorInstance(), assistant);
		this.threadControl = threadCorrelationControl;
	}  
	
	private static final String NAME = "com.fenvetra.AsyncTaskCalleeAnnouncementInterceptor";
	private static final String DESC = "async.handoff.AsyncTaskCallerAnnouncementTracker";
	/**
	 * The id is the enum constant's ordinal, so reordering the FastInterceptorClassRegistry.Id
	 * constants changes the value returned here.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskCalleeAnnouncementInterceptor.ordinal();
	
	public int getInterceptorId() {
		return ID;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public String getDescription() {
		return DESC;
	}
}
