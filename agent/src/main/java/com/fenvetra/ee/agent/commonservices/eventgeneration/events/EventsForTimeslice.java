/*
 * Holds the application, BT and machine events collected for one timeslice, identified by the
 * timeslice's end time, and is Serializable so the batch can be passed on as a unit. Each list
 * starts as the empty list from AgentCollectionHelper and is replaced wholesale through its
 * setter, which stores the caller's list. hasEventsToPublish tells callers whether any of the
 * three lists holds anything.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.BTEventData;
import com.fenvetra.ee.events.MachineEventData;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class EventsForTimeslice implements Serializable {
    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;
    /**
     * Set only by the constructor, with no setter, so a batch always keeps the end time it was
     * created with.
     */
    private Date timesliceEndTimestamp;
    private List<AgentEventData> applicationEvents;
    private List<BTEventData> btEvents;
    private List<MachineEventData> machineEvents;

    public EventsForTimeslice(Date timesliceEndTimestamp) {
        this.timesliceEndTimestamp = timesliceEndTimestamp;
        applicationEvents = AgentCollectionHelper.emptyList();
        btEvents = AgentCollectionHelper.emptyList();
        machineEvents = AgentCollectionHelper.emptyList();
    }

    public Date getTimesliceEndTimestamp() {
        return timesliceEndTimestamp;
    }

    public List<AgentEventData> getApplicationEvents() {
        return applicationEvents;
    }

    public void setApplicationEvents(List<AgentEventData> applicationEvents) {
        this.applicationEvents = applicationEvents;
    }

    public List<BTEventData> getBtEvents() {
        return btEvents;
    }

    public void setBtEvents(List<BTEventData> btEvents) {
        this.btEvents = btEvents;
    }

    public List<MachineEventData> getMachineEvents() {
        return machineEvents;
    }

    public void setMachineEvents(List<MachineEventData> machineEvents) {
        this.machineEvents = machineEvents;
    }

    /**
     * True as soon as any one list is non-empty; for example, zero application, zero BT and two
     * machine events still gives true.
     */
    public boolean hasEventsToPublish() {
        return (
               (applicationEvents.size() > 0) ||
               (btEvents.size() > 0) ||
               (machineEvents.size() > 0));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Loops over all three lists as AgentEventData, which compiles only because the BT and
        // machine event types are assignable to it; events are appended back to back with no
        // separator after the header line.
        StringBuilder sb = new StringBuilder();
        sb.append("Events in timeslice [" + timesliceEndTimestamp + "]").append("\n");
        for (AgentEventData ev : applicationEvents) {
            sb.append(ev.toString());
        }
        for (AgentEventData ev : btEvents) {
            sb.append(ev.toString());
        }
        for (AgentEventData ev : machineEvents) {
            sb.append(ev.toString());
        }
        return sb.toString();
    }
}
