/*
 * Checked exception that carries a correlation header and the segment that was to be appended to
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

public class CorrelationHeaderOverSizedException extends Exception {
    final private String header;
    final private String segmentToAppend;

    /**
     * The only constructor that fills the header and segment fields.
     */
    public CorrelationHeaderOverSizedException(String header, String segmentToAppend) {
        this.header = header;
        this.segmentToAppend = segmentToAppend;
    }

    public CorrelationHeaderOverSizedException() {
        this.header = null;
        this.segmentToAppend = null;
    }

    public CorrelationHeaderOverSizedException(String s) {
        this.header = null;
        this.segmentToAppend = null;
    }

    public CorrelationHeaderOverSizedException(String s, Throwable throwable) {
        this.header = null;
        this.segmentToAppend = null;
    }

    public CorrelationHeaderOverSizedException(Throwable throwable) {
        this.header = null;
        this.segmentToAppend = null;
    }

    /**
     * Returns null unless the two-argument constructor was used, because every other constructor
     * sets both fields to null; getSegmentToAppend behaves the same way.
     */
    public String getHeader() {
        return header;
    }

    public String getSegmentToAppend() {
        return segmentToAppend;
    }
}
