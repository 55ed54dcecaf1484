package com.cisco.mtagent.otel;

import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class that supports the history tracking for OTEL tracing
 */

@MTAgentTenantAPI.Generated
public class TraceHistory {

    // keeps only the most recent traces; the eldest entry is dropped once the limit is exceeded
    private static final int MAX_TRACE_HISTORY_MAP_SIZE = 100;
    private final Map<String, TraceHistoryEntry> traceHistoryMap = new LinkedHashMap<String, TraceHistoryEntry>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, TraceHistoryEntry> eldest) {
            return size() > MAX_TRACE_HISTORY_MAP_SIZE;
        }
    };
    AtomicLong traces = new AtomicLong();
    AtomicLong spans = new AtomicLong();

    long getTraceCount() {
        return traces.get();
    }

    long getSpanCount() {
        return spans.get();
    }

    synchronized void updateTraceHistory(String traceId, String spanId) {
        TraceHistoryEntry traceHistoryEntry = traceHistoryMap.get(traceId);
        if (traceHistoryEntry == null) {
            traces.incrementAndGet();
            traceHistoryEntry = new TraceHistoryEntry(traceId);
            traceHistoryMap.put(traceId, traceHistoryEntry);
        }
        traceHistoryEntry.update(spanId);
    }

    Map<String, TraceHistoryEntry> getTraceHistoryMap() {
        return traceHistoryMap;
    }

    private class SpanHistoryEntry {

        String spanId;
        String spanThread;

        SpanHistoryEntry(String spanId) {
            this.spanId = spanId;
            this.spanThread = Thread.currentThread().getName(); //just for information
        }
    }

    private class TraceHistoryEntry {

        String traceId;
        Map<String, SpanHistoryEntry> spanHistoryEntryMap;
        Date timestamp;
        String traceThread;

        TraceHistoryEntry(String traceId) {
            this.traceId = traceId;
            this.spanHistoryEntryMap = new ConcurrentHashMap<>();
            this.timestamp = new Date();
            this.traceThread = Thread.currentThread().getName(); //just for information
        }

        SpanHistoryEntry update(String spanId) {
            SpanHistoryEntry spanHistoryEntry = spanHistoryEntryMap.get(spanId);
            if (spanHistoryEntry == null) {
                spans.incrementAndGet();
                spanHistoryEntry = new SpanHistoryEntry(spanId);
                spanHistoryEntryMap.put(spanId, spanHistoryEntry);
            }
            return spanHistoryEntry;
        }
    }

    synchronized String showHistory() {
        StringBuilder sbuf = new StringBuilder();
        //list is newest to oldest
        List<String> reverseList = new ArrayList<>(traceHistoryMap.keySet());
        Collections.reverse(reverseList);
        for (String traceId : reverseList) {
            TraceHistoryEntry traceHistoryEntry = traceHistoryMap.get(traceId);
            sbuf.append("<br><br>TraceId==> " + traceId
                    + "   Spans: " + traceHistoryEntry.spanHistoryEntryMap.size()
                    + "  Timestamp: " + traceHistoryEntry.timestamp
                    + "  Thread: " + traceHistoryEntry.traceThread);
            for (SpanHistoryEntry se : traceHistoryEntry.spanHistoryEntryMap.values()) {
                sbuf.append("<br>______SpanId: " + se.spanId + "  Thread: " + se.spanThread);
            }
        }
        return sbuf.toString();
    }

    public int getHistorySize() {
        return traceHistoryMap.size();
    }

}
