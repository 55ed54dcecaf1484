package com.fenvetra.ee.util.xml;

/**
 * An XML document could not be written.
 */
public class XMLWriteException extends Exception
{
    private static final long serialVersionUID = 1L;

    public XMLWriteException(String message)
    {
        super(message);
    }

    public XMLWriteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
