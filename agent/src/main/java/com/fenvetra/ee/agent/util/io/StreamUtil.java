package com.fenvetra.ee.agent.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reading helpers.
 */
public final class StreamUtil
{
    private StreamUtil()
    {
    }

    /**
     * The class file of the named class ("a.b.C"), read through the loader (the system loader
     * when null); IOException when the loader has no such class file.
     */
    public static byte[] getClassBytes(ClassLoader loader, String className) throws IOException
    {
        // Example: "a.b.C" becomes the resource "a/b/C.class".
        String resource = className.replace('.', '/') + ".class";
        InputStream in = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null)
        {
            throw new IOException("Class file not found: " + resource);
        }
        try
        {
            return readFully(in);
        }
        finally
        {
            // Closed even when reading fails.
            in.close();
        }
    }

    /**
     * Reads to the end of the stream and returns every byte; an empty stream gives an empty array.
     * The stream is left open for the caller to close.
     */
    public static byte[] readFully(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
