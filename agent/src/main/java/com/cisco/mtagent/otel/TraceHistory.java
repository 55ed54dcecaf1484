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

@MTAgentTenantAPI.Generated
public class TraceHistory {

    private static final int MAX_TRACE_HISTORY_MAP_SIZE = 100;
    private final Map<String,TraceHistoryEntry> traceHistoryMap=new LinkedHashMap<String,TraceHistoryEntry>() {
        @Override
        public boolean removeEldestEntry(final Map.Entry<String, TraceHistoryEntry> eldest) {
            return size() > MAX_TRACE_HISTORY_MAP_SIZE;
        }
    };

    AtomicLong traces=new AtomicLong();
    AtomicLong spans=new AtomicLong();

    long getTraceCount() {
        return traces.get();
    }
    long getSpanCount() {
        return spans.get();
    }
    synchronized void updateTraceHistory(String traceId,String spanId,String instrumentedMethod) {

        TraceHistoryEntry traceHistoryEntry=traceHistoryMap.get(traceId);
        if (traceHistoryEntry==null) {
            traces.incrementAndGet();
            traceHistoryEntry=new TraceHistoryEntry(traceId);
            traceHistoryMap.put(traceId,traceHistoryEntry);
        }
        traceHistoryEntry.update(spanId,instrumentedMethod);
    }
    Map<String,TraceHistoryEntry> getTraceHistoryMap() {
        return traceHistoryMap;
    }
    private class SpanHistoryEntry {
        String spanId;
        String spanThread;
        String instrumentedMethod;

        SpanHistoryEntry(String spanId,String instrumentedMethod) {
            this.spanId=spanId;
            this.instrumentedMethod=instrumentedMethod;
            this.spanThread=Thread.currentThread().getName();
        }
    }
    private class TraceHistoryEntry {
         String traceId;
         Map<String,SpanHistoryEntry> spanHistoryEntryMap;
         Date timestamp;
         String traceThread;

        TraceHistoryEntry(String traceId) {
            this.traceId=traceId;
            this.spanHistoryEntryMap=new ConcurrentHashMap<>();
            this.timestamp=new Date();
            this.traceThread=Thread.currentThread().getName();

        }
        SpanHistoryEntry update(String spanId,String instrumentedMethod) {
           SpanHistoryEntry spanHistoryEntry=spanHistoryEntryMap.get(spanId);
           if (spanHistoryEntry==null) {
               spans.incrementAndGet();
                   spanHistoryEntry = new SpanHistoryEntry(spanId, instrumentedMethod);
                   spanHistoryEntryMap.put(spanId, spanHistoryEntry);
           }
           return spanHistoryEntry;
        }
    }
    synchronized String showHistory() {
        StringBuilder sbuf=new StringBuilder();
        List<String> reverseList=new ArrayList<>(traceHistoryMap.keySet());
        Collections.reverse(reverseList);
        for (String traceId:reverseList) {
           TraceHistoryEntry traceHistoryEntry=traceHistoryMap.get(traceId);
           sbuf.append("<br><br>TraceId==> " + traceId + "   Spans: "  + traceHistoryEntry.spanHistoryEntryMap.size() + "  Timestamp: " + traceHistoryEntry.timestamp + "  Thread: " + traceHistoryEntry.traceThread);
           for (SpanHistoryEntry se:traceHistoryEntry.spanHistoryEntryMap.values())
               sbuf.append("<br>______SpanId: " + se.spanId + "  Thread: " + se.spanThread + "  Method: " + se.instrumentedMethod);
        }
        return sbuf.toString();
    }
    public int getHistorySize() {
        return traceHistoryMap.size();
    }
}
