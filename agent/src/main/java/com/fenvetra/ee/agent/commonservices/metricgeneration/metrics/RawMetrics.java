package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.util.logging.ILogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metric values of one timeslice: those of metrics the controller registered (with ids) and
 * those of metrics still to register.
 */
public class RawMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    private AgentRawMetricData[] registeredMetrics;
    private AgentRawMetricData[] unregisteredMetrics;

    public RawMetrics(AgentRawMetricData[] registeredMetrics, AgentRawMetricData[] unregisteredMetrics) {
        // Null becomes an empty array, so the getters, toString and the methods below never see
        // null.
        this.registeredMetrics = registeredMetrics == null ? new AgentRawMetricData[0] : registeredMetrics;
        this.unregisteredMetrics = unregisteredMetrics == null ? new AgentRawMetricData[0] : unregisteredMetrics;
    }

    public AgentRawMetricData[] getRegisteredMetrics() {
        return registeredMetrics;
    }

    public AgentRawMetricData[] getUnregisteredMetrics() {
        return unregisteredMetrics;
    }

    /**
     * Moves metrics the controller just registered from the unregistered values to the
     * registered ones, so their values of this timeslice are sent too.
     */
    public synchronized void moveToRegistered(List<AgentRawMetricData> nowRegistered) {
        if (nowRegistered == null || nowRegistered.isEmpty()) {
            return;
        }
        // Copies go into ArrayLists because the fixed-size list from Arrays.asList would throw on
        // remove and add.
        List<AgentRawMetricData> registered = new ArrayList<AgentRawMetricData>(Arrays.asList(registeredMetrics));
        List<AgentRawMetricData> unregistered = new ArrayList<AgentRawMetricData>(Arrays.asList(unregisteredMetrics));
        for (AgentRawMetricData data : nowRegistered) {
            // AgentRawMetricData keeps Object's equals, so only the very objects held here match.
            // A value not held, or listed twice, moves at most once.
            if (unregistered.remove(data)) {
                registered.add(data);
            }
        }
        // Both arrays are replaced as a whole. Callers holding an earlier getter result keep the
        // old array.
        registeredMetrics = registered.toArray(new AgentRawMetricData[registered.size()]);
        unregisteredMetrics = unregistered.toArray(new AgentRawMetricData[unregistered.size()]);
    }

    /**
     * Keeps one value per metric id among the registered values (the last one); the others are
     * logged and dropped, since the controller takes one value per metric and timeslice.
     */
    public synchronized void fixDuplicateMetrics(ILogger logger) {
        Map<Long, AgentRawMetricData> byId = new LinkedHashMap<Long, AgentRawMetricData>();
        for (AgentRawMetricData data : registeredMetrics) {
            // put returns the value it replaced, so a non-null previous marks a duplicate. The
            // later value wins, and the id keeps its first position.
            AgentRawMetricData previous = byId.put(Long.valueOf(data.getMetricIdentifier().getId()), data);
            if (previous != null && logger != null && logger.isDebugEnabled()) {
                logger.debug("Duplicate metric value dropped for [" + previous.getMetricIdentifier().getName() + "]");
            }
        }
        // The array is rebuilt only when something was dropped. Example: ids 5, 7, 5 give two
        // entries, ordered as [second id-5 value, id-7 value].
        if (byId.size() != registeredMetrics.length) {
            registeredMetrics = byId.values().toArray(new AgentRawMetricData[byId.size()]);
        }
    }

    @Override
    public String toString() {
        return "RawMetrics[registered=" + registeredMetrics.length + ", unregistered=" + unregisteredMetrics.length + "]";
    }
}
