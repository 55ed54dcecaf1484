/*
 * Holds one interval's current value, count, minimum, maximum and sum as plain longs. getValue is
 * a second accessor for current. All five fields take part in equality, hashing and toString.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Values of one metric over one reporting interval: the current value (the rolled up value reported), number of observations, minimum, maximum and sum.
 */
public class RawMetricValue implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long current;
    private long count;
    private long min;
    private long max;
    private long sum;

    public RawMetricValue() {
    }

    /**
     * The arguments run current, count, min, max, sum. Passing min and max in the wrong places
     * compiles but swaps their meaning.
     */
    public RawMetricValue(long current, long count, long min, long max, long sum) {
        this.current = current;
        this.count = count;
        this.min = min;
        this.max = max;
        this.sum = sum;
    }

    public long getCurrent() {
        return current;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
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

    /** Same as the current value. */
    public long getValue() {
        // Returns the current field itself, so setCurrent changes both getValue and getCurrent.
        return current;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RawMetricValue that = (RawMetricValue) o;
        // All five fields must match. Two values with the same current but different counts are
        // unequal.
        return current == that.current
                && count == that.count
                && min == that.min
                && max == that.max
                && sum == that.sum;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Fields enter the hash in declaration order, each boxed to Long.hashCode, and int
        // overflow wraps.
        result = 31 * result + java.util.Objects.hashCode(current);
        result = 31 * result + java.util.Objects.hashCode(count);
        result = 31 * result + java.util.Objects.hashCode(min);
        result = 31 * result + java.util.Objects.hashCode(max);
        result = 31 * result + java.util.Objects.hashCode(sum);
        return result;
    }

    @Override
    public String toString() {
        return "RawMetricValue{" + "current=" + current + ", count=" + count + ", min=" + min + ", max=" + max + ", sum=" + sum + "}";
    }
}
