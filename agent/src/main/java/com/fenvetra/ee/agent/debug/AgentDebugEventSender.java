/*
 * Keeps the single list of attached debug listeners and mirrors the union of their kinds into
 * public static flags. addListener and removeListener change the list and then recompute every
 * flag. onEvent walks a snapshot of the list and collects an answer. The send methods wrap their
 * data into log or metric events and pass them through onEvent.
 */
package com.fenvetra.ee.agent.debug;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.debug.events.AgentDebugEvent;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugLogEvent;
import com.fenvetra.ee.agent.debug.nonboot.events.AgentDebugMetricEvent;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands agent events to attached debuggers. Callers check the public flag of a kind before they
 * build an event, so nothing is built while no debugger listens to that kind. A listener's answer
 * to an event (e.g. a changed configuration) is returned to the caller.
 */
public final class AgentDebugEventSender implements IAgentDebugEventSenderBase {

    /** Kinds of events a debugger can listen to. */
    public enum Kind {
        AGENT, BT_CHANNEL, CONFIG_CHANNEL, EVENT, LOG, METRIC, SNAPSHOT, TSS, TRANSACTION_EVENT, TRANSFORMATION,
        TRANSIENT_CHANNEL
    }

    /** An attached debugger. */
    public interface Listener {
        Set<Kind> getKinds();

        /**
         * @return an answer to the event, or null
         */
        Object onEvent(AgentDebugEvent event);
    }

    /**
     * Written only by updateFlags. Volatile, so a listener attached on one thread is seen at once
     * by code that checks the flag on another.
     */
    public static volatile boolean hasAgentListeners;
    public static volatile boolean hasBTChannelListeners;
    public static volatile boolean hasConfigChannelListeners;
    public static volatile boolean hasEventListeners;
    public static volatile boolean hasLogListeners;
    public static volatile boolean hasMetricListeners;
    public static volatile boolean hasSnapshotListeners;
    public static volatile boolean hasTSSListeners;
    public static volatile boolean hasTransactionEventListeners;
    public static volatile boolean hasTransformationListeners;
    public static volatile boolean hasTransientChannelListeners;

    private static final AgentDebugEventSender INSTANCE = new AgentDebugEventSender();
    private static volatile ILogger logger;

    /**
     * Copy-on-write: onEvent iterates over a snapshot, so adding or removing a listener during
     * dispatch neither throws nor affects that dispatch.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private AgentDebugEventSender() {
    }

    public static AgentDebugEventSender getInstance() {
        return INSTANCE;
    }

    public static void initLogger(ILogger debugLogger) {
        logger = debugLogger;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        updateFlags();
        log("debugger attached for " + listener.getKinds());
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        updateFlags();
    }

    private void updateFlags() {
        // Flags are rebuilt from all listeners, so a kind stays on while any listener still wants
        // it. With listeners {LOG} and {LOG, METRIC}, removing the second clears
        // hasMetricListeners but leaves hasLogListeners true. getKinds is read only here, so a
        // listener whose kinds change later is reflected only at the next add or remove.
        Set<Kind> kinds = EnumSet.noneOf(Kind.class);
        for (Listener l : listeners) {
            kinds.addAll(l.getKinds());
        }
        hasAgentListeners = kinds.contains(Kind.AGENT);
        hasBTChannelListeners = kinds.contains(Kind.BT_CHANNEL);
        hasConfigChannelListeners = kinds.contains(Kind.CONFIG_CHANNEL);
        hasEventListeners = kinds.contains(Kind.EVENT);
        hasLogListeners = kinds.contains(Kind.LOG);
        hasMetricListeners = kinds.contains(Kind.METRIC);
        hasSnapshotListeners = kinds.contains(Kind.SNAPSHOT);
        hasTSSListeners = kinds.contains(Kind.TSS);
        hasTransactionEventListeners = kinds.contains(Kind.TRANSACTION_EVENT);
        hasTransformationListeners = kinds.contains(Kind.TRANSFORMATION);
        hasTransientChannelListeners = kinds.contains(Kind.TRANSIENT_CHANNEL);
    }

    @Override
    public boolean hasTransformationListener() {
        return hasTransformationListeners;
    }

    /**
     * Gives the event to every listener; the first non-null answer is returned. A failing
     * listener is logged and skipped.
     */
    @Override
    public Object onEvent(AgentDebugEvent event) {
        Object answer = null;
        for (Listener l : listeners) {
            try {
                Object a = l.onEvent(event);
                // Later listeners still receive the event once an answer is found. Only
                // RuntimeException is caught, so an Error thrown by a listener stops the dispatch
                // and reaches the caller.
                if (answer == null) {
                    answer = a;
                }
            } catch (RuntimeException e) {
                log("debug listener failed on " + event.getEventType() + ": " + e);
            }
        }
        return answer;
    }

    @Override
    public void sendLogEvent(String level, Object message, Throwable t) {
        if (hasLogListeners) {
            onEvent(new AgentDebugLogEvent(level, message, t));
        }
    }

    public void sendMetricRegistrationEvent(List<AgentRawMetricData> metrics) {
        // Unlike sendLogEvent, the metric send methods do not test hasMetricListeners themselves
        // and build the event every time.
        onEvent(new AgentDebugMetricEvent(AgentDebugMetricEvent.TYPE_REG, toValues(metrics)));
    }

    public void sendMetricRegistrationFailedEvent(List<AgentRawMetricData> metrics) {
        onEvent(new AgentDebugMetricEvent(AgentDebugMetricEvent.TYPE_REG_FAILURE, toValues(metrics)));
    }

    public void sendInvalidMetricsEvent(Set<String> invalidMetricNames) {
        // The names are copied into a new HashSet, so later changes to the caller's set do not
        // reach the event.
        onEvent(new AgentDebugMetricEvent(AgentDebugMetricEvent.TYPE_REG_INVALID_METRICS,
                new HashSet<String>(invalidMetricNames)));
    }

    public void sendRegisteredMetricsEvent(Map<String, String> registeredMetrics, List<RawMetricIdentifier> metricIDList) {
        onEvent(new AgentDebugMetricEvent(AgentDebugMetricEvent.TYPE_REG_DATA, registeredMetrics, metricIDList));
    }

    public void sendMetricSendEvent(MetricsForTimeslice metrics) {
        onEvent(new AgentDebugMetricEvent(AgentDebugMetricEvent.TYPE_DATA_SENT, null, metrics));
    }

    public void sendMetricSendFailureEvent(MetricsForTimeslice metrics) {
        onEvent(new AgentDebugMetricEvent(AgentDebugMetricEvent.TYPE_DATA_SEND_FAILURE, null, metrics));
    }

    private static Map<String, RawMetricValue> toValues(List<AgentRawMetricData> metrics) {
        Map<String, RawMetricValue> values = new LinkedHashMap<String, RawMetricValue>();
        if (metrics != null) {
            for (AgentRawMetricData m : metrics) {
                // Entries are keyed by metric name in list order; for a repeated name the last
                // value wins but keeps the first one's position. A null list gives an empty map.
                values.put(m.getMetricIdentifier().getName(), m.getMetricValue());
            }
        }
        return values;
    }

    private static void log(String message) {
        // Read once into a local so the null test and the call see the same logger; before
        // initLogger is called, messages are dropped.
        ILogger l = logger;
        if (l != null) {
            l.info(message);
        }
    }
}
