package com.fenvetra.ee.service.analytics.workspace;

/**
 * A workspace wraps one reusable StringBuilder that callers fill and then either flush or discard.
 */
public interface Workspace {

    /**
     * Get the StringBuilder object wrapped by the workspace instance
     *
     * @return string builder object
     */
    StringBuilder getStringBuilder();

    /**
     * Flush the StringBuilder to the writer.
     */
    boolean flushStringBuilder() throws Exception;

    /**
     * Discard the StringBuilder contents.
     */
    void discardStringBuilder();

}
