package com.fenvetra.ee.agent.crashdetect;

/**
 * Crash log files could not be uploaded to the controller; the upload is retried later.
 */
public class UnableToUploadFilesException extends Exception
{
    /**
     * Fixed value, as Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public UnableToUploadFilesException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
