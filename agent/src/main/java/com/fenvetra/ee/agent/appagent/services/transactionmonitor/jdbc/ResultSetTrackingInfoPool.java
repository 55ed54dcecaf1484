/*
 * Small free list of ResultSetTrackingInfo objects. Checkout reuses the most recently returned
 * entry or allocates a new one. Checkin recycles an entry and keeps it only while the pool holds
 * fewer than CAPACITY items.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.ResultSetTrackingInfo;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;

public class ResultSetTrackingInfoPool {

    private ArrayList<ResultSetTrackingInfo> pool =
            new ArrayList<ResultSetTrackingInfo>(4);


    public static int CAPACITY = 10;

    public ResultSetTrackingInfoPool() {

    }

    public ResultSetTrackingInfo checkoutResultSetTrackingInfo() {
        if (pool.size() > 0) {
            return CollectionHelper.removeAt(pool, pool.size() - 1);
        }
        else {
            return new ResultSetTrackingInfo();
        }
    }

    public void checkinResultSetTrackingInfo(ResultSetTrackingInfo trackingInfo) {
        // At the limit a returned entry is neither recycled nor kept, so with CAPACITY 10 an
        // eleventh check-in is dropped.
        if (pool.size() < CAPACITY) {
            trackingInfo.recycle();
            pool.add(trackingInfo);
        }
    }
}
