/*
 * Implements a one-shot barrier for a bounded collection. The first aboveCapacity call sends a
 * warning event, calls the subclass's raiseBarrier, marks the barrier raised and schedules a
 * FollowUpTask on the scheduler. Each follow-up checks isSafeToLowerBarrier. If the check passes,
 * the follow-up sends an event, calls lowerBarrier and clears the flag; otherwise it sends a
 * still-over event and reschedules itself. The barrierRaised flag and followUpFuture are shared
 * between the caller's thread and the scheduler's thread. Calling reset cancels a pending
 * follow-up and clears the flag so that a later aboveCapacity can raise the barrier again.
 */
package com.fenvetra.ee.agent.util.shared.bounded.collections.safety;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an action that needs to be taken from Collection's boundsEnforcer
 * when a re-check operation is triggered to re-evaluate the size of the collection.  When things return to an acceptable
 * threshold (according to the isSafeToLowerBarrier(IBoundedCollection) method), then the barrier is lowered.
 */
public abstract class ASharedCustomAction implements ICustomAction
{

    private static final String ACTION_FOLLOW_UP_DELAY_PROPERTY = "action-follow-up-delay";

    /**
     * Read once at class load from the action-follow-up-delay property, defaulting to 5. The value
     * is a count of minutes and is converted to seconds below; for example, an unset property
     * gives 5 and so 300 seconds.
     */
    private static long DEFAULT_FOLLOW_UP_DELAY_IN_MINUTES =
            SystemUtilsTranslateable.getLongProperty(ACTION_FOLLOW_UP_DELAY_PROPERTY, 5L);
    /**
     * Delay in seconds passed to every follow-up schedule call. It is protected and non-final, so
     * a subclass can change it per instance.
     */
    protected long followUpDelayInSeconds = DEFAULT_FOLLOW_UP_DELAY_IN_MINUTES * 60;

    private final IEventGenerationService eventService;
    private final IAgentScheduledExecutorService scheduler;

    protected final String raiseBarrierDesc;
    protected final String lowerBarrierDesc;

    /**
     * True from the end of notifyAndRaiseBarrier until notifyAndLowerBarrier or reset clears it.
     * It is volatile because the follow-up task runs on the scheduler's thread and isBarrierRaised
     * reads it without the lock.
     */
    protected volatile boolean barrierRaised;
    /**
     * When true, aboveCapacity logs and returns without raising. Nothing in this class sets it, so
     * subclasses own it.
     */
    protected volatile boolean disabled;

    /**
     * Handle of the most recently scheduled follow-up, replaced on each reschedule, so reset can
     * only cancel the pending one.
     */
    protected volatile IAgentScheduledFuture followUpFuture;

    // Event detail constants
    private static final String CURRENT_SIZE = "current size";
    private static final String MAX_SIZE = "max size";
    private static final String PROPERTY_NAME = "property name";
    private static final String SERVICE_NAME = "service name";

    protected ASharedCustomAction(IEventGenerationService eventService, IAgentScheduledExecutorService scheduler,
            String raiseBarrierDesc, String lowerBarrierDesc)
    {
        this.eventService = eventService;
        this.scheduler = scheduler;
        this.raiseBarrierDesc = raiseBarrierDesc;
        this.lowerBarrierDesc = lowerBarrierDesc;
    }

    protected abstract IADLogger getLogger();

    protected abstract void raiseBarrier(IBoundedCollection collection);
    protected abstract void lowerBarrier(IBoundedCollection collection);

    /**
     * Default test: lowering is allowed only once the size is strictly below the enforcer's upper
     * limit. For example, 99 of 100 passes but 100 of 100 does not, so the follow-up keeps
     * rescheduling while the collection sits at the limit.
     */
    protected boolean isSafeToLowerBarrier(IBoundedCollection collection)
    {
        return collection.getCurrentSize() < collection.getBoundsEnforcer().getUpperLimit();
    }


    /**
     * Synchronized so that concurrent over-capacity reports raise the barrier and schedule a
     * follow-up only once; later calls see barrierRaised and return. The raised check comes before
     * the disabled check, so an already raised barrier is reported as already called even if the
     * override is now set.
     */
    public synchronized void aboveCapacity(IBoundedCollection collection)
    {
        if (barrierRaised)
        {
            getLogger().debugParams("[{}] was already called, this invocation will be skipped",
                    new Object[]{raiseBarrierDesc});
            return;
        }

        //if the override flag is set the value of this action will be ignored
        if(disabled)
        {
            getLogger().info("Attempt to [" + raiseBarrierDesc + "] ignored as the override flag is set");
            return;
        }

        // If raiseBarrier throws, barrierRaised stays false and no follow-up is scheduled, so the
        // next over-capacity report tries again.
        notifyAndRaiseBarrier(collection);

        scheduleFollowUp(collection);

    }

    /**
     * Called both from aboveCapacity and from FollowUpTask.run. Each call schedules a new one-shot
     * task after followUpDelayInSeconds and overwrites followUpFuture with it.
     */
    private void scheduleFollowUp(IBoundedCollection collection)
    {
        getLogger().debugParams("Scheduling follow-up task to attempt to un-{}", new Object[]{raiseBarrierDesc});

        FollowUpTask followUpTask = new FollowUpTask(ASharedCustomAction.this, collection);

        followUpFuture = scheduler.schedule(followUpTask, followUpDelayInSeconds, AgentTimeUnit.SECONDS);

    }

    /**
     * The event is sent before the subclass raise runs, so the reported current size is the size
     * that triggered the barrier.
     */
    private void notifyAndRaiseBarrier(IBoundedCollection collection)
    {
        String eventMessage = String.format("[%s] triggered due to [%s]", raiseBarrierDesc,
                ActionEventType.ABOVE_CAPACITY.toString());

        sendEvent(eventMessage, collection);

        getLogger().debugParams("Performing: {}", new Object[]{eventMessage});
        raiseBarrier(collection);

        barrierRaised = true;
    }

    /**
     * Mirrors notifyAndRaiseBarrier. The flag is cleared only after lowerBarrier returns, so
     * aboveCapacity keeps skipping until the lower step has finished.
     */
    private void notifyAndLowerBarrier(IBoundedCollection collection)
    {
        String eventMessage = String.format("[%s] triggered due to [%s]", lowerBarrierDesc,
                ActionEventType.BELOW_CAPACITY);

        sendEvent(eventMessage, collection);

        getLogger().debugParams("Performing: {}", new Object[]{eventMessage});

        lowerBarrier(collection);

        barrierRaised = false;
    }


    /**
     * Static nested task that carries its action and collection explicitly. Being nested in the
     * same class lets it call the action's private methods.
     */
    protected final static class FollowUpTask implements IAgentRunnable
    {

        private final ASharedCustomAction  action;
        private final IBoundedCollection collection;

        public FollowUpTask(ASharedCustomAction action, IBoundedCollection collection)
        {
            this.action = action;
            this.collection = collection;
        }

        public void run()
        {
            // Either lowers the barrier and ends the chain, or reports and reschedules itself.
            // Only a passing check or reset cancelling the future ends the repetition.
            if(action.isSafeToLowerBarrier(collection))
            {
                action.notifyAndLowerBarrier(collection);
            }
            else
            {
                String message =
                        String.format("Collection still at or above capacity. Will re-check in %s minute(s)",
                                DEFAULT_FOLLOW_UP_DELAY_IN_MINUTES);
                action.sendEvent(message, collection);
                action.getLogger().debug(message);

                //check again to see if we are now below capacity
                action.scheduleFollowUp(collection);
            }
        }
    }

    public boolean isBarrierRaised()
    {
        return barrierRaised;
    }

    /**
     * Resets the current task so that a new aboveCapacity event on the same or a different collection
     * will cause a follow up task to be scheduled.
     */
    public void reset()
    {
        // Cancelling with interruption stops a pending or running follow-up. Only the flag is
        // cleared here; lowerBarrier is not called by reset.
        if (followUpFuture != null)
        {
            followUpFuture.cancel(true);
            followUpFuture = null;
        }

        barrierRaised = false;
    }

    /**
     * Gathers the service name, property name, current size and upper limit into a detail map and
     * into one formatted line. That line is logged at info and sent as a WARN agent event, for
     * raise, lower and still-over messages alike.
     */
    private void sendEvent(String eventMessage, IBoundedCollection collection)
    {
        String boundsPropertyName = collection.getBoundsEnforcer().getBoundsPropertyName();
        String serviceName = collection.getBoundsEnforcer().getBoundsServiceName();

        int currentSize = collection.getCurrentSize();
        int upperLimit = collection.getBoundsEnforcer().getUpperLimit();

        Map<String, String> details = new HashMap<String, String>();
        details.put(SERVICE_NAME, serviceName);
        details.put(PROPERTY_NAME, boundsPropertyName);
        details.put(CURRENT_SIZE, String.valueOf(currentSize));
        details.put(MAX_SIZE, String.valueOf(upperLimit));

        String message = String.format("%s - Collection [%s]: currentSize=%d, upperLimit=%d, " +
                "serviceName=%s, boundsPropertyName=%s",
                eventMessage, ReflectionUtilityCommon.getName(collection.getClass()),
                currentSize, upperLimit, serviceName, boundsPropertyName);

        getLogger().info(message);

        AgentEventData event = new AgentEventData(
                ClockUtils.getCurrentTime(),
                NotificationSeverity.WARN,
                EventType.AGENT_EVENT,
                details,
                message);
        // Every event from this class carries this subtype, whatever its message.
        event.setSubType("Transaction Monitoring Paused");
        eventService.addApplicationEvent(event);
    }


    /**
     * Fixed set of reason texts placed into event messages through toString. The private
     * constructor keeps the two constants as the only instances.
     */
    protected static class ActionEventType
    {
        public static final ActionEventType ABOVE_CAPACITY = new ActionEventType("Collection size above capacity");
        public static final ActionEventType BELOW_CAPACITY = new ActionEventType("Collection size below capacity");

        private String text;

        private ActionEventType(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
