/*
 * Describes one time range in two forms held side by side: a minute count, or explicit start and
 * end values. Getters and setters expose all three fields, and equals, hashCode and toString treat
 * them as one value.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * A time range: the last durationInMinutes minutes, or startTime to endTime when duration is negative.
 */
public class TimeRangeSpecifier implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at -1, so the no-argument constructor yields the start/end form. The int constructor
     * sets only the duration and leaves startTime and endTime at 0.
     */
    private int durationInMinutes = -1;
    private long startTime;
    private long endTime;

    public TimeRangeSpecifier() {
    }

    public TimeRangeSpecifier(int durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public void setDurationInMinutes(int durationInMinutes) {
        this.durationInMinutes = durationInMinutes;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Compares all three fields even in duration form. Two specifiers with the same duration but
     * different leftover start or end values are therefore unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TimeRangeSpecifier that = (TimeRangeSpecifier) o;
        return durationInMinutes == that.durationInMinutes
                && startTime == that.startTime
                && endTime == that.endTime;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(durationInMinutes);
        result = 31 * result + java.util.Objects.hashCode(startTime);
        result = 31 * result + java.util.Objects.hashCode(endTime);
        return result;
    }

    @Override
    public String toString() {
        return "TimeRangeSpecifier{" + "durationInMinutes=" + durationInMinutes + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
