/*
 * Keeps a bounded buffer of recent log lines, optionally filtered by a regular expression.
 * updateRegex compiles the new filter and writes a three-line marker into the buffer. After that,
 * addLogLineToBuffer stores only lines that match the whole pattern, or every line when no pattern
 * is set. getLatestLogLines hands back everything buffered and empties it. The public methods that
 * touch the buffer are synchronized, so the private ingestIntoBuffer only ever runs under the
 * instance lock.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.logs;

import com.fenvetra.ee.util.string.StringOperations;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Pattern;

public class ThreadSafeRegexAndBuffer
{
    /**
     * Capacity of the buffer; once it is full, the oldest lines are evicted to make room for new
     * ones.
     */
    private static final int MAX_BUFFER_SIZE = 256;

    private volatile Pattern pattern = null;
    private final Queue<String> logBuffer = new ArrayBlockingQueue<String>(MAX_BUFFER_SIZE);

    //=============== BEGIN: MESSAGES FOR FILTERING ==================

    private static final String FILTERING_MARKER_MESSAGE_NONE= ">> APPDYNAMICS FILTER: (NONE)";

    private static final String FILTERING_MARKER_MESSAGE_SET_PREFIX = ">> APPDYNAMICS FILTER: ";

    private static final String FILTERING_MARKER_MESSAGE_BORDER = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>";

    public String getMarkerMessageForRegex(String regexToApply)
    {
        if (StringOperations.isEmpty(regexToApply))
        {
            return FILTERING_MARKER_MESSAGE_NONE;
        }
        else
        {
            return FILTERING_MARKER_MESSAGE_SET_PREFIX + regexToApply;
        }
    }

    //=============== END: MESSAGES FOR FILTERING ==================


    //================= BEGIN: CONSTRUCTOR ===================

    public ThreadSafeRegexAndBuffer(String regexString)
    {
        // Routing through updateRegex means a new buffer already starts with the marker lines for
        // its initial filter.
        updateRegex(regexString);
    }

    //================= END: CONSTRUCTOR ===================


    private void ingestIntoBuffer(String lineToIngest)
    {
        // drop the oldest lines so the new one always fits
        while(logBuffer.size() >= MAX_BUFFER_SIZE)
        {
            logBuffer.poll();
        }
        // The loop above left at least one free slot, and the caller holds the lock, so this offer
        // is not rejected for lack of space.
        logBuffer.offer(lineToIngest);
    }

    /**
     * If the expression is invalid, Pattern.compile throws before anything changes, so the old
     * pattern and the buffer stay as they were. The three marker lines take up three buffer slots.
     */
    public synchronized void updateRegex(String regexString)
    {
        //compile a new regex
        if (StringOperations.isEmpty(regexString))
        {
            pattern = null;
        }
        else
        {
            pattern = Pattern.compile(regexString);
        }

        ingestIntoBuffer(FILTERING_MARKER_MESSAGE_BORDER);
        ingestIntoBuffer(this.getMarkerMessageForRegex(regexString));
        ingestIntoBuffer(FILTERING_MARKER_MESSAGE_BORDER);
    }

    public synchronized String[] getLatestLogLines()
    {
        // Copying and clearing under the same lock means no line can arrive between the two steps
        // and be lost.
        String[] logLines =  logBuffer.toArray(new String[logBuffer.size()]);
        logBuffer.clear();
        return logLines;
    }

    public synchronized void addLogLineToBuffer(String logLine)
    {
        // matches() needs the whole line to match: the pattern "ERROR" accepts the line "ERROR"
        // but not "x ERROR y".
        if (pattern == null || pattern.matcher(logLine).matches())
        {
            ingestIntoBuffer(logLine);
        }
    }

    public synchronized void clearBuffer()
    {
        logBuffer.clear();
    }

}
