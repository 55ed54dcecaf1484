/*
 * Wraps metric-related debug events so they can carry serializable copies of agent metric state.
 * The two-argument constructor stores only a type and payload. The registration constructor also
 * copies a list of metric identifiers, and the timeslice constructor also copies a timeslice view.
 * getMetricData and getInvalidMetrics cast the stored payload according to the event type, so the
 * payload an event is built with must match its type.
 */
package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.debug.events.AgentDebugEventBase;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used for debug metrics
 *
 *
 */
public class AgentDebugMetricEvent extends AgentDebugEventBase
{
    private static final long serialVersionUID = -5834119790182267419L;
    /**
     * Event type strings. TYPE_REG_INVALID_METRICS is the only one the accessors below check, and
     * it marks a Set payload instead of a Map.
     */
    public static final String TYPE_DATA_SENT = "metric_data_sent";
    public static final String TYPE_DATA_SEND_FAILURE = "metric_data_send_failed";
    public static final String TYPE_REG = "metric_registration";
    public static final String TYPE_REG_DATA = "metric_registration_data";
    public static final String TYPE_REG_FAILURE = "metric_registration_failure";
    public static final String TYPE_REG_INVALID_METRICS = "metric_registration_invalid";
    public static final String TYPE_DROPPED = "metric_dropped";
    /**
     * Set only by the registration constructor, null otherwise.
     */
    private List<DebugRawMetricIdentifier> registrationData;
    /**
     * Set only by the timeslice constructor, null otherwise.
     */
    private DebugMetricsForTimeslice metricData;

    public AgentDebugMetricEvent(String type, Object eventObject)
    {
        super(type, eventObject);
    }

    /**
     * The map becomes the payload later returned by getMetricData, and each identifier is copied
     * into a DebugRawMetricIdentifier.
     */
    public AgentDebugMetricEvent(String typeReg, Map<String, String> registeredMetrics, List<RawMetricIdentifier> metricIDList)
    {
        this(typeReg, registeredMetrics);
        registrationData = convert(metricIDList); 
    }
    /**
     * An empty list yields an empty list; a null list throws NullPointerException from the loop.
     */
    private List<DebugRawMetricIdentifier> convert(List<RawMetricIdentifier> metricIDList)
    {
        List<DebugRawMetricIdentifier> list = new ArrayList<AgentDebugMetricEvent.DebugRawMetricIdentifier>();
        for (RawMetricIdentifier rawMetricIdentifier : metricIDList)
        {
            list.add(new DebugRawMetricIdentifier(rawMetricIdentifier));
        }
        return list;
    }
    public AgentDebugMetricEvent(String typeDataSent, Object eventObj, MetricsForTimeslice metricsForTimeslice)
    {
        this(typeDataSent, eventObj);
        metricData = convert(metricsForTimeslice);
    }

    private DebugMetricsForTimeslice convert(MetricsForTimeslice timeslice)
    {
        return new DebugMetricsForTimeslice(timeslice);
    }
    
    public Map<String, RawMetricValue> getMetricData()
    {
        // Invalid-metrics events hold a Set, so the Map cast is refused here rather than failing
        // later with a ClassCastException.
        if (getEventType().equals(TYPE_REG_INVALID_METRICS)) 
            throw new IllegalArgumentException("event is of type " + TYPE_REG_INVALID_METRICS);
        return (Map<String, RawMetricValue>)getEventObject();
    }
    
    public List<DebugRawMetricIdentifier> getRegistrationData()
    {
        return registrationData; 
    }
    
    public Set<String> getInvalidMetrics()
    {
        // The unchecked cast below relies on invalid-metrics events having been built with a
        // Set<String> payload.
        if (!getEventType().equals(TYPE_REG_INVALID_METRICS)) 
            throw new IllegalArgumentException("event is not of type " + TYPE_REG_INVALID_METRICS);
        return (Set<String>)getEventObject();
    }
    public DebugMetricsForTimeslice getMetricForTimeslice()
    {
        return metricData;
    }
    
    /**
     * Non-static inner class, so each instance is tied to its enclosing event. It copies the five
     * identifier fields when constructed, and its getters return those copies rather than reading
     * the source object.
     */
    public class DebugRawMetricIdentifier extends RawMetricIdentifier
    {
        @IgnoreProtoGen
        private static final long serialVersionUID = 1L;
        private MetricHoleHandlingType holeType;
        private MetricTimeRollupType timeRollupType;
        private MetricClusterRollupType clusterRollupType;
        private String name;
        private long id;

        public DebugRawMetricIdentifier(RawMetricIdentifier rawMetricIdentifier)
        {
            this.id = rawMetricIdentifier.getId();
            this.name = rawMetricIdentifier.getName();
            this.holeType = rawMetricIdentifier.getHoleType();
            this.timeRollupType = rawMetricIdentifier.getTimeRollupType();
            this.clusterRollupType = rawMetricIdentifier.getClusterRollupType();
        }
        
        public MetricHoleHandlingType getHoleType() {return holeType;};
        public long getId() {return id;};
        public String getName() {return name;};
        public MetricTimeRollupType getTimeRollupType() {return timeRollupType;};
        public MetricClusterRollupType getClusterRollupType() {return clusterRollupType;};
        
    }
}
