/*
 * Defaults used when an operation's sample count or interval is non-positive, the upload error
 * text and the size of the pending operation queue.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

public interface ThreadDumpConstants extends CommonConstants
{
    
    public static final int DEFAULT_THREAD_DUMP_SAMPLES = 5;
    public static final int DEFAULT_SAMPLING_INTERVAL_MS = 10;
    public static final String ERROR_DURING_ZIP_AND_UPLOAD_MSG = "Error during zip and upload";
    
    public static final int MAX_QUEUED_THREAD_DUMP_OPS = 4;
}
