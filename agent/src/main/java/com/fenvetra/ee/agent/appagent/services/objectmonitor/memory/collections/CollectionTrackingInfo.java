/*
 * Holds the per-object record used while tracking a collection or map: birth time, whether it is a
 * collection or a map, last observed size and the highest size seen, a run of consecutive size
 * increases, when it became a leak candidate, and an optional allocation site. Unset numeric
 * fields start at zero.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Date;

public class CollectionTrackingInfo
{
    /**
     * Length of the current run of size increases; incrementConsecutiveIncreasing and
     * resetConsecutiveIncreasing are the counter's update paths.
     */
    private int consecutiveIncreasing;

    private long bornTimeStamp;

    private long lastSize;

    private long highWaterMark;

    private CollectionType collectionType;

    /**
     * Zero until setCandidateSince is called.
     */
    private long candidateSince;

    private String allocationSite;

    public CollectionTrackingInfo(long bornTimeStamp, CollectionType type) {
        this.bornTimeStamp = bornTimeStamp;
        this.collectionType = type;
    }

    /**
     * The allocation site can only be set here; the two-argument constructor leaves it null.
     */
    public CollectionTrackingInfo(long bornTimeStamp, CollectionType type, String allocationSite) {
        this.bornTimeStamp = bornTimeStamp;
        this.collectionType = type;
        this.allocationSite = allocationSite;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public int getConsecutiveIncreasing() {
        return consecutiveIncreasing;
    }

    public void setConsecutiveIncreasing(int consecutiveIncreasing) {
        this.consecutiveIncreasing = consecutiveIncreasing;
    }

    public void incrementConsecutiveIncreasing() {
        this.consecutiveIncreasing ++;
    }

    public void resetConsecutiveIncreasing() {
        this.consecutiveIncreasing = 0;
    }

    public long getBornTimeStamp() {
        return bornTimeStamp;
    }

    public void setBornTimeStamp(long bornTimeStamp) {
        this.bornTimeStamp = bornTimeStamp;
    }

    public long getLastSize() {
        return lastSize;
    }

    public  long getCandidateSince() {
        return candidateSince;
    }

    public void setCandidateSince(long candidateSince) {
        this.candidateSince = candidateSince;
    }

    /**
     * Also raises the high-water mark when the new size exceeds it and never lowers it: sizes 10,
     * 30, 20 leave lastSize 20 and highWaterMark 30.
     */
    public void setLastSize(long lastSize) {
        this.lastSize = lastSize;
        if (lastSize > highWaterMark) {
            this.highWaterMark = lastSize;
        }
    }

    public long getHighWaterMark() {
        return highWaterMark;
    }

    /**
     * Overwrites the mark directly, bypassing the only-raise rule in setLastSize.
     */
    public void setHighWaterMark(long highWaterMark) {
        this.highWaterMark = highWaterMark;
    }

    public String getAllocationSite() {
        return allocationSite;
    }

    /**
     * Shows only the birth time, formatted as a Date.
     */
    public String toString(){
        return "Object Born ["+new Date(bornTimeStamp)+"]";
    }
}
