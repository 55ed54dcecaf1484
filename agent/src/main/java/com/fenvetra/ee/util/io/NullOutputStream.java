package com.fenvetra.ee.util.io;

import java.io.OutputStream;

/**
 * An output stream that drops everything written to it.
 */
public class NullOutputStream extends OutputStream
{
    @Override
    public void write(int b)
    {
    }

    /**
     * The arguments are not checked at all; any values are accepted.
     */
    @Override
    public void write(byte[] b, int off, int len)
    {
    }
}
