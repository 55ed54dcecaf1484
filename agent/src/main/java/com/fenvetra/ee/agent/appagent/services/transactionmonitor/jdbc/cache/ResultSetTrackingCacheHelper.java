package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import java.util.IdentityHashMap;

public class ResultSetTrackingCacheHelper {

    /**
     * Creates the identity map keyed by result set, sized to MAX_RESULTSETS_TO_TRACK.
     */
    static IdentityHashMap<Object, ResultSetTrackingInfo> createIdentityHashMap() {
        // The argument is the expected maximum size, so the map need not grow within the tracking
        // limit.
        return new IdentityHashMap<Object, ResultSetTrackingInfo>(ResultSetTrackingCache.MAX_RESULTSETS_TO_TRACK);
    }
}
