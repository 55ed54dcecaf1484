/*
 * Converts between URISegmentScheme constants and their configuration strings, with FULL as the
 * fallback.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import java.util.HashMap;
import java.util.Map;

public class URISegmentSchemeHelper
{
    /**
     * Holds one display-name entry for each constant; getEnumValue and getName both read only this
     * map.
     */
    private static final Map<URISegmentScheme, Fields> fields = new HashMap<URISegmentScheme, Fields>();

    static
    {
        fields.put(URISegmentScheme.FULL, new Fields("full"));
        fields.put(URISegmentScheme.LAST_N_SEGMENTS, new Fields("last-n-segments"));
        fields.put(URISegmentScheme.FIRST_N_SEGMENTS, new Fields("first-n-segments"));
        fields.put(URISegmentScheme.SEGMENT_NUMBERS, new Fields("segment-numbers"));
    }

    /**
     * Scans every entry for an exact, case-sensitive match, so "first-n-segments" gives
     * FIRST_N_SEGMENTS while "FULL", null or an unknown string gives FULL.
     */
    public static URISegmentScheme getEnumValue(String input)
    {
        for (URISegmentScheme value : fields.keySet())
        {
            if (fields.get(value).name.equals(input))
            {
                return value;
            }
        }

        return URISegmentScheme.FULL;
    }

    public static String getName(URISegmentScheme scheme)
    {
        return fields.get(scheme).name;
    }


    /**
     * Holder for the configuration name of one segment scheme.
     */
    static class Fields
    {
        String name;

        Fields(String name)
        {
            this.name = name;
        }
    }
}
