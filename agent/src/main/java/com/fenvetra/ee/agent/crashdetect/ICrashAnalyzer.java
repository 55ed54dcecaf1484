package com.fenvetra.ee.agent.crashdetect;

/**
 * Reads a JVM crash log of one JVM vendor.
 */
public interface ICrashAnalyzer
{
    /**
     * @return true when the log was written by the process with this id
     */
    boolean matchesPID(long pid);

    /**
     * @return a one-line reason for the crash, or null when the log has none
     */
    String getCrashReason();

    /**
     * @return when the crash happened in milliseconds since the epoch, 0 when unknown
     */
    long getCrashTimestamp();
}
