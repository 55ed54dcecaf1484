/*
 * Creates the streams for the agent's side logs: a file stream that appends or truncates, a stream
 * that drops every byte, and PrintStream wrappers with or without flushing on each println. Each
 * method only constructs the matching JDK or NullOutputStream object.
 */
package com.fenvetra.ee.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Makes the streams the agent writes its side logs to.
 */
public final class IOStreamFactory
{
    private IOStreamFactory()
    {
    }

    public static OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException
    {
        return new FileOutputStream(file, append);
    }

    public static OutputStream createNullOutputStream()
    {
        return new NullOutputStream();
    }

    public static PrintStream createPrintStream(OutputStream out)
    {
        return new PrintStream(out);
    }

    public static PrintStream createPrintStream(OutputStream out, boolean autoFlush)
    {
        return new PrintStream(out, autoFlush);
    }
}
