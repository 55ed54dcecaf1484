package com.fenvetra.ee.util.spi;

/**
 * Splits a string into tokens, in the manner of java.util.StringTokenizer.
 */
public interface IStringTokenizer
{
    public boolean hasMoreTokens();

    public String nextToken();

    public int countTokens();

    /**
     * hasMoreElements and nextElement mirror hasMoreTokens and nextToken, as on StringTokenizer.
     */
    public boolean hasMoreElements();

    public Object nextElement();
}
