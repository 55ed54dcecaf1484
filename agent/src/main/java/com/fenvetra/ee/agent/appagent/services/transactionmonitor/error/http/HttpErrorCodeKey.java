/*
 * Map key for one HTTP error code that also carries mutable reporting state: the addid resolved
 * for the code, the start of the current counting interval, and a map from URL to hit count.
 * Equality and hashing use only the error code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class HttpErrorCodeKey {

    private int errorCode;

    /**
     * Stays 0 until set, and UrlErrorEventGenerator treats 0 as not yet resolved.
     */
    private long addid;

    private long intervalStartTimestamp;

    private ADConcurrentHashMap<String, IAgentAtomicInteger > urlVsCount;


    public HttpErrorCodeKey(int errorCode) {
       // Leaves the URL map null and the interval start at 0; because equality uses only the code,
       // such a key still finds the stored entry for the same code.
       this(errorCode, null, 0l);
    }

    public HttpErrorCodeKey(int errorCode, ADConcurrentHashMap<String, IAgentAtomicInteger> urlVsCount, long intervalStartTimestamp) {
        this.errorCode = errorCode;
        this.urlVsCount = urlVsCount;
        this.intervalStartTimestamp = intervalStartTimestamp;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getAddid() {
        return addid;
    }

    public void setAddid(long addid) {
        this.addid = addid;
    }

    /**
     * Because hashing and equality ignore addid, the interval and the URLs, changing those fields
     * does not move the key within a hash map.
     */
    public int hashCode() {
        return errorCode;
    }

    public boolean equals(Object o) {
        boolean bReturn = false;
        if (this == o) {
            bReturn = true;
        } else if (o instanceof HttpErrorCodeKey) {
            bReturn =  (errorCode == ((HttpErrorCodeKey) o).errorCode);
        }

        return bReturn;
    }

    public String toString() {
        return "HttpErrorCodeKey{" +
                "errorCode=" + errorCode +
                ", addid=" + addid +
                ", intervalStartTimestamp=" + intervalStartTimestamp +
                ", urlVsCount=" + urlVsCount +
                '}';
    }

    public ADConcurrentHashMap<String, IAgentAtomicInteger> getValue() {
        return urlVsCount;
    }

    public void clearURLs(long newStartTimestamp) {
        // The URL map can be null when the key was built through the one-argument constructor.
        if (urlVsCount != null) {
            urlVsCount.clear();
        }
        intervalStartTimestamp = newStartTimestamp;

    }

    public long getIntervalStartTimestamp() {
        return intervalStartTimestamp;
    }

    public void setIntervalStartTimestamp(long intervalStartTimestamp) {
        this.intervalStartTimestamp = intervalStartTimestamp;
    }
}
