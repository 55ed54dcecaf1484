/*
 * Buffers application, BT and machine events in three queues and periodically hands them to a
 * subscriber as one batch per publish interval. The add methods enforce a cap on the total of all
 * three queues and a per-BT count, and raise a rate-limited internal event when the total cap
 * rejects an event. The constructor schedules EventPublisher, whose run drains the queues into an
 * EventsForTimeslice stamped with the skew-adjusted minute, appends it to a retention queue and
 * publishes that backlog oldest first. hotDisable blocks every add method and empties the buffers
 * until hotEnable is called. setEventSubscriber has to be called before the first scheduled run,
 * because run calls the subscriber without a null check. flush cancels the schedule and does one
 * last publish.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration;

import com.fenvetra.ee.agent.commonservices.eventgeneration.events.EventsForTimeslice;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.IEventSubscriber;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.InternalEventGenerator;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.ILinkedList;
import com.fenvetra.ee.util.collections.LinkedListImpl;
import com.fenvetra.ee.util.collections.bounded.SharedBoundedArrayList;
import com.fenvetra.ee.util.collections.bounded.SharedBoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventGenerationService implements IEventGenerationService {
    private final ILogger logger;

    /**
     * Default for the total cap across the three queues; the constructor lets a system property
     * override it.
     */
    private static final int MAX_EVENT_SIZE_FOR_TIMESLICE = 100;
    /**
     * Per-BT cap, not configurable; compared with the counter kept in btCounter.
     */
    private static final int MAX_EVENT_SIZE_FOR_BT_FOR_TIMESLICE = 20;

    private static final String EVENT_CAP_REACHED_KEY = "eventLimitReached";

    /**
     * All three event queues are built with a bound of 500, independent of maxEventSize.
     */
    private final ConcurrentLinkedQueue<AgentEventData> applicationEvents = new SharedBoundedConcurrentLinkedQueue<AgentEventData>(500);

    /**
     * Number of limit-checked events accepted per BT id since the last publish that carried BT
     * events.
     */
    private final ADConcurrentHashMap<Long, IAgentAtomicInteger> btCounter = new ADConcurrentHashMap<Long, IAgentAtomicInteger>();

    private final ConcurrentLinkedQueue<BTEventData> btEvents = new SharedBoundedConcurrentLinkedQueue<BTEventData>(500);

    private final ConcurrentLinkedQueue<MachineEventData> machineEvents = new SharedBoundedConcurrentLinkedQueue<MachineEventData>(500);


    private final int maxEventSize;
    private final int maxBTEventSize;

    private final InternalEventGenerator internalEventGenerator;
    private IEventSubscriber eventSubscriber;
    private final IControllerTimeSkewHandler skewHandler;
    /**
     * Volatile so a hotDisable on one thread is seen by add methods on other threads.
     */
    private volatile boolean blockEventGeneration;

    private static final int MAX_TIMESLICES_TO_RETAIN_AND_RETRY = 5;
    /**
     * Holds up to five timeslices that the subscriber has not yet accepted, oldest at the head;
     * only EventPublisher.run touches it.
     */
    private final ILinkedList<EventsForTimeslice> retentionQueue;
    private final EventPublisher eventPublisher;
    private final IAgentScheduledFuture eventPublisherFuture;

    public EventGenerationService(ILogger logger,
                                  int publishFrequency,
                                  IAgentScheduledExecutorService scheduler,
                                  IControllerTimeSkewHandler skewHandler) {
        this.logger = logger;
        this.skewHandler = skewHandler;
        maxEventSize = SystemUtilsTranslateable.getIntProperty("appdynamics.agent.maxEvents", MAX_EVENT_SIZE_FOR_TIMESLICE);
        maxBTEventSize = MAX_EVENT_SIZE_FOR_BT_FOR_TIMESLICE;
        eventPublisher = new EventPublisher(this);
        // The first run happens publishFrequency milliseconds after construction, and each later
        // run waits the same delay.
        eventPublisherFuture = scheduler
                .scheduleWithFixedDelay(
                        eventPublisher,
                        publishFrequency, publishFrequency, AgentTimeUnit.MILLISECONDS);
        this.internalEventGenerator = new InternalEventGenerator(this);
        this.retentionQueue = new LinkedListImpl<EventsForTimeslice>();
        if (logger.isDebugEnabled())
            logger.debug("Started Event Service Publish Frequency ["+publishFrequency+"]");
    }

    public void setEventSubscriber(IEventSubscriber eventSubscriber) {
        this.eventSubscriber = eventSubscriber;
    }

    public void hotDisable() {
        blockEventGeneration = true;
        // Resetting btCounter here as well means every BT starts again from zero after hotEnable.
        clearEventQueues();
    }

    public void hotEnable(){
        blockEventGeneration = false;
    }

    private void clearEventQueues() {
        btEvents.clear();
        machineEvents.clear();
        applicationEvents.clear();
        btCounter.clear();
    }

    private int getTotalEventSize() {
        return CollectionHelper.queueSize(applicationEvents) + CollectionHelper.queueSize(btEvents) + CollectionHelper.queueSize(machineEvents);
    }

    public boolean isEventQueueLimitReached() {
        // The comparison is strict: with a cap of 100 this returns false at 100 queued events and
        // true at 101.
        return (getTotalEventSize() > maxEventSize);
    }

    public boolean isBTEventQueueLimitReached(long btID) {
        return (getEventSizeForBT(btID).get() > maxBTEventSize);
    }

    public InternalEventGenerator getInternalEventGenerator() {
        return internalEventGenerator;
    }

    /**
     * Creates the counter at zero on first use; it lives until the publisher sends BT events or
     * hotDisable runs.
     */
    private IAgentAtomicInteger getEventSizeForBT(long btID) {
        IAgentAtomicInteger size = btCounter.get(btID);
        if (size == null) {
            size = new AgentAtomicIntegerImpl(0);
            btCounter.put(btID, size);
        }
        return size;
    }

    /**
     * Skips the total cap and the cap-reached event; only hotDisable stops it.
     */
    public void addApplicationEventIgnoreLimits(AgentEventData agentEventData) {
        if (blockEventGeneration) return;
        applicationEvents.add(agentEventData);
    }

    public void addApplicationEvent(AgentEventData agentEventData) {
        if (blockEventGeneration) {
            return;
        }

        // A total of 100 still lets this event in, giving 101; at 101 the event is dropped.
        if (getTotalEventSize() > maxEventSize) {
            logger.warn("Dropping event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            throwEventCapReachedEvent();
            return;
        }
        applicationEvents.add(agentEventData);
    }

    /**
     * Neither checks nor increments the per-BT counter, although the event still counts toward the
     * total seen by the other add methods.
     */
    @Override
    public void addBTEventIgnoreLimits(long btID, BTEventData btEvent) {
        if (blockEventGeneration) return;
        btEvents.add(btEvent);

    }

    public void addBTEvent(long btID, BTEventData btEvent) {
        if (blockEventGeneration) return;
        if (getTotalEventSize() > maxEventSize) {
            if (logger.isDebugEnabled()) {
                logger.debug("Dropping event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            }
            throwEventCapReachedEvent();
            return;
        }

        // Example: with the cap at 20, a BT whose counter reads 0 to 20 gets its event queued and
        // the counter raised, so 21 events fit per interval; at 21 the event is dropped.
        IAgentAtomicInteger eventSize = getEventSizeForBT(btID);
        // Unlike a total-cap rejection, a per-BT rejection raises no cap-reached event.
        if (eventSize.get() > maxBTEventSize) {
            if (logger.isDebugEnabled()) {
                logger.debug("Dropping event as size exceeded the max events size for the BT in this timeslice [" + maxBTEventSize + "]");
            }
            return;
        }

        eventSize.incrementAndGet();
        btEvents.add(btEvent);
    }

    public void addMachineEvent(MachineEventData machineEventData) {
        if (blockEventGeneration) return;
        if (getTotalEventSize() > maxEventSize) {
            logger.warn("Dropping event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            throwEventCapReachedEvent();
            return;
        }
        machineEvents.add(machineEventData);

    }

    public void throwEventCapReachedEvent() {
        //send an event-cap-reached event only if the last one has timed out
        if (internalEventGenerator.lastEventTimedOut(EVENT_CAP_REACHED_KEY)) {
            // The message carries the configured total cap, which may differ from the default of
            // 100.
            final String EVENT_CAP_REACHED = "The limit of [" + maxEventSize + "] events/min for processing/sending events has been reached on this node.";
            logger.info("Sending event-cap-reached event as size exceeded the max events size for the timeslice [" + maxEventSize + "]");
            internalEventGenerator.throwCappedInternalEvent(EVENT_CAP_REACHED_KEY, EVENT_CAP_REACHED, null);
        }
    }

    public void flush() {
        // Cancels and publishes only when something is queued; with empty queues the retention
        // backlog is not retried.
        if (getTotalEventSize() > 0) {
            logger.info("Cancelling event publishing future before shutdown.");
            final boolean success = eventPublisherFuture.cancel(2000);

            if (success) {
                logger.info("Flushing events");
                // Runs the publisher once on the calling thread after the scheduled task has been
                // cancelled.
                eventPublisher.run();
            } else {
                logger.warn("Wasn't able to send events before shutting down");
            }
        } else {
            logger.info("No events to flush.");
            eventPublisherFuture.cancel(false);
        }
    }

    /**
     * Static nested class that reads the service's private queues, counters and retention queue
     * through the egs reference.
     */
    static class EventPublisher implements IAgentRunnable {
        private final EventGenerationService egs;

        EventPublisher(EventGenerationService egs) {
            this.egs = egs;
        }

        public void run() {
            try {
                ControllerTimeSkewSnapshot timeSkewSnapshot = egs.skewHandler.getTimeSkewSnapshot();
                // The timeslice end is the current time shifted by the controller skew, then
                // rounded to a minute by the next line.
                long timesliceEndTimestamp = timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
                Date timestamp = ClockUtilsHelper.getDateRoundedToMinute(timesliceEndTimestamp);

                if (egs.logger.isTraceEnabled()) {
                    egs.logger.trace("Publishing " + egs.getTotalEventSize() + " events for the timeslice.");
                }

                // Created even when all queues are empty, so an empty timeslice still enters the
                // retention queue and is offered to the subscriber.
                EventsForTimeslice eventsForTimeslice = new EventsForTimeslice(timestamp);
                if (!egs.applicationEvents.isEmpty()) {
                    ArrayList<AgentEventData> appEvents = new SharedBoundedArrayList<AgentEventData>(500);
                    // The queue is copied into a list first and cleared only after the list is
                    // attached, so the batch is built from one pass over the queue.
                    EventGenerationServiceHelper.addToList(appEvents, egs.applicationEvents);

                    if (egs.logger.isDebugEnabled()) {
                        egs.logger.debug("Publishing " + appEvents.size() + " Application events for the timeslice.");
                    }
                    adjustEventDataTimeStampWithSkew(appEvents, timeSkewSnapshot);
                    eventsForTimeslice.setApplicationEvents(appEvents);
                    egs.applicationEvents.clear();
                }

                if (!egs.btEvents.isEmpty()) {
                    ArrayList<BTEventData> btEventList = new SharedBoundedArrayList<BTEventData>(500);
                    EventGenerationServiceHelper.addToList(btEventList, egs.btEvents);

                    if (egs.logger.isDebugEnabled()) {
                        egs.logger.debug("Publishing " + btEventList.size() + " BT events for the timeslice.");
                    }

                    adjustEventDataTimeStampWithSkew(btEventList, timeSkewSnapshot);
                    eventsForTimeslice.setBtEvents(btEventList);
                    egs.btEvents.clear();
                    // Per-BT counts reset only when BT events were sent; a BT at its cap stays
                    // capped until then.
                    egs.btCounter.clear();
                }

                if (!egs.machineEvents.isEmpty()) {
                    ArrayList<MachineEventData> machineEventList = new SharedBoundedArrayList<MachineEventData>(500);
                    EventGenerationServiceHelper.addToList(machineEventList, egs.machineEvents);
                    if (egs.logger.isDebugEnabled()) {
                        egs.logger.debug("Publishing " + machineEventList.size() + " machine events for the timeslice.");
                    }
                    adjustEventDataTimeStampWithSkew(machineEventList, timeSkewSnapshot);
                    eventsForTimeslice.setMachineEvents(machineEventList);
                    egs.machineEvents.clear();
                }

                // Keeps at most five timeslices: with five already waiting, the oldest is dropped
                // and logged before the new one is added, leaving five.
                if (egs.retentionQueue.size() >= MAX_TIMESLICES_TO_RETAIN_AND_RETRY) {
                    EventsForTimeslice evts = egs.retentionQueue.poll();
                    egs.logger.warn("The retention queue is at full capacity [" + MAX_TIMESLICES_TO_RETAIN_AND_RETRY + "]. Dropping events for timeslice [" +
                            evts.getTimesliceEndTimestamp() + "] to accomodate events for timeslice [" + eventsForTimeslice.getTimesliceEndTimestamp() + "]");
                }

                egs.retentionQueue.offer(eventsForTimeslice);

                // Sends oldest first and removes a timeslice only after the subscriber accepts it,
                // so order is kept across runs.
                while (!egs.retentionQueue.isEmpty()) {
                    EventsForTimeslice events = egs.retentionQueue.peek();
                    boolean success = egs.eventSubscriber.publish(events);
                    if (success) {
                        egs.retentionQueue.poll();
                    } else {
                        // A failure is logged only while the subscriber reports ready; the break
                        // leaves the failed timeslice at the head for the next run.
                        if (egs.eventSubscriber.isReady()) {
                            egs.logger.warn("Failed to send events for timeslice [" +
                                    events.getTimesliceEndTimestamp() + "]. The agent will try to resend the events again during the next 1 min window.");
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                // Any error, including one from the subscriber, is logged here instead of leaving
                // run.
                egs.logger.warn("Error publishing events", e);
            }
        }

        /**
         * Changes the event objects themselves, and only when the snapshot marks time as skewed;
         * otherwise timestamps are left untouched.
         */
        private void adjustEventDataTimeStampWithSkew(List<? extends AgentEventData> allEventData,
                                                      ControllerTimeSkewSnapshot timeSkewSnapshot) {
            if (timeSkewSnapshot.isTimeSkewed) {
                for (AgentEventData eventData : allEventData) {
                    // Uses the same snapshot as the timeslice timestamp so every event in the
                    // batch is shifted by the same amount.
                    long skewAdjustedTimestamp = timeSkewSnapshot.adjustForSkew(eventData.getTimestamp());
                    eventData.setTimestamp(skewAdjustedTimestamp);

                    //Also Adjust the End Time for "rounds" of events
                    if (eventData.getEndTime() > 0) {
                        // An end time of zero or less is left as it is, so events without an end
                        // time are not shifted.
                        long skewAdjustedEndTime = timeSkewSnapshot.adjustForSkew(eventData.getEndTime());
                        eventData.setEndTime(skewAdjustedEndTime);
                    }
                }
            }
        }
    }
}
