/*
 * Carries the six numbers of one metric time slice as plain longs, with no derived values. Two
 * instances are equal only when all six fields match, and the hash mixes the same six fields in
 * declaration order.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * One value of a metric time slice.
 */
public class MetricValue implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The setters store any long as given; no code here ties min, max, sum, count, value and
     * current to one another.
     */
    private long value;
    private long min;
    private long max;
    private long sum;
    private long count;
    private long current;

    public MetricValue() {
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getSum() {
        return sum;
    }

    public void setSum(long sum) {
        this.sum = sum;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MetricValue that = (MetricValue) o;
        // Every one of the six fields takes part, so changing any single field, even current
        // alone, makes two values unequal.
        return value == that.value
                && min == that.min
                && max == that.max
                && sum == that.sum
                && count == that.count
                && current == that.current;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Each long hashes as Long.hashCode. The running 31*result + h arithmetic wraps silently
        // on int overflow, which is expected for a hash.
        result = 31 * result + java.util.Objects.hashCode(value);
        result = 31 * result + java.util.Objects.hashCode(min);
        result = 31 * result + java.util.Objects.hashCode(max);
        result = 31 * result + java.util.Objects.hashCode(sum);
        result = 31 * result + java.util.Objects.hashCode(count);
        result = 31 * result + java.util.Objects.hashCode(current);
        return result;
    }

    @Override
    public String toString() {
        return "MetricValue{" + "value=" + value + ", min=" + min + ", max=" + max + ", sum=" + sum + ", count=" + count + ", current=" + current + "}";
    }
}
