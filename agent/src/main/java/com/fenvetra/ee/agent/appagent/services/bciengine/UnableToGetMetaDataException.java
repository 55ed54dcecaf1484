package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Signals that method metadata could not be determined.
 */
public class UnableToGetMetaDataException extends Exception
{
    /**
     * The message describes which method's metadata could not be read.
     */
    public UnableToGetMetaDataException(String message)
    {
        super(message);
    }
}
