package com.fenvetra.ee.util.xml;

/**
 * An XML file or stream could not be read or parsed.
 */
public class XMLParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Used when there is no underlying failure to chain.
     */
    public XMLParseException(String message)
    {
        super(message);
    }

    /**
     * The cause keeps the parser's or the I/O layer's stack trace.
     */
    public XMLParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
