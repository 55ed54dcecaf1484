/*
 * Converts the size fields captured from a parsed GC log event into byte counts and stores them as
 * young and old generation pool usage in the inherited GCStateRecorder state. Sizes may end in a
 * G, K, M or T suffix. When the event has no old generation fields, old usage is derived as total
 * minus eden.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log.gc;

import com.fenvetra.ee.agent.appagent.event.Event;
import com.fenvetra.ee.agent.appagent.services.gcvisibility.GCStateRecorder;

public class LogBasedGCStateRecorder extends GCStateRecorder<Event<String, String>>{

    private static String keyEdenGenStart = "es-start";
    private static String keyEdenGenEnd = "es-end";

    private static String keyOldGenStart = "og-start";
    private static String keyOldGenEnd = "og-end";

    private static String keyTotalStart = "total-start";
    private static String keyTotalEnd = "total-end";

    private static String keyPermGenStart = "perm-start";
    private static String keyPermGenEnd = "perm-end";

    private static long UNDEFINED_METRIC = -1;

    /**
     * ygPoolkey and ogPoolkey are inherited fields that name the two pools which record updates.
     */
    public LogBasedGCStateRecorder() {
        ygPoolkey="youngGenPool";
        ogPoolkey="oldGenPool";
    }

    @Override
    public boolean record(long id, long ts, Event<String, String> receivedgcEvent) {
        boolean isAnUpdate = false;
        long edenGenStart = getTheMetricInBytes(receivedgcEvent.get(keyEdenGenStart));
        long edenGenEnd = getTheMetricInBytes(receivedgcEvent.get(keyEdenGenEnd));
        long oldGenStart = getTheMetricInBytes(receivedgcEvent.get(keyOldGenStart));
        long oldGenEnd = getTheMetricInBytes(receivedgcEvent.get(keyOldGenEnd));
        // Example of the derivation: total-start "512M" and es-start "128M" give 536870912 -
        // 134217728 = 402653184 bytes of old generation at the start.
        if(oldGenStart == UNDEFINED_METRIC) {
            long totalGenStart = getTheMetricInBytes(receivedgcEvent.get(keyTotalStart));
            long totalGenEnd = getTheMetricInBytes(receivedgcEvent.get(keyTotalEnd));

            oldGenStart = totalGenStart - edenGenStart;
            oldGenEnd = totalGenEnd - edenGenEnd;
        }

        if (edenGenStart != UNDEFINED_METRIC) {
            updateGCPoolDetail(ygPoolkey, edenGenStart, edenGenEnd);
            isAnUpdate = true;
        }

        // This check uses the end value rather than the start value. The method returns true if
        // either pool was updated.
        if (oldGenEnd != UNDEFINED_METRIC) {
            updateGCPoolDetail(ogPoolkey, oldGenStart, oldGenEnd);
            isAnUpdate = true;
        }

        return isAnUpdate;
    }

    /**
     * Returns -1 for a missing field. A suffix multiplies the number by a power of 1024, so "2K"
     * gives 2048, while a value with no suffix is parsed whole as bytes. A malformed number throws
     * NumberFormatException, which reaches the tracker's catch.
     */
    private long getTheMetricInBytes(String metric) {
        if(metric != null) {
            char scale = metric.charAt(metric.length() - 1);
            switch (scale) {
                case 'G':
                    return (1024L * 1024L * 1024L * Long.parseLong(metric.substring(0,metric.length()-1)));
                case 'K':
                    return  (Long.parseLong(metric.substring(0,metric.length()-1)) * 1024L);
                case 'M':
                    return (1024L * 1024L * Long.parseLong(metric.substring(0,metric.length()-1)));
                case 'T':
                    return (1024L * 1024L * 1024L * 1024L * Long.parseLong(metric.substring(0,metric.length()-1)));
                default:
                    return Long.parseLong(metric.substring(0,metric.length()));
            }
        }
        return UNDEFINED_METRIC;
    }
}
