package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Reads resources from jar files given by URL (the agent's jars on the boot class path, where no
 * class loader can find them).
 */
public final class JarFileUtilities
{
    private JarFileUtilities()
    {
    }

    /**
     * The resource (a path such as "a/b/C.class" or "file.xml") from the first jar (or directory)
     * of the collection that holds it, fully read; null when none does.
     */
    public static InputStream getInputStreamFromURLCollection(String resourceName, Collection<URL> urls, ILogger logger)
    {
        if (resourceName == null || urls == null)
        {
            return null;
        }
        // Jar entry names have no leading slash, so "/a/B.class" is looked up as "a/B.class".
        String entryName = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        for (URL url : urls)
        {
            try
            {
                // Only file: URLs map to a File; any other URL throws here and is skipped like any
                // other failing URL.
                File f = new File(url.toURI());
                if (f.isDirectory())
                {
                    File r = new File(f, entryName);
                    if (r.isFile())
                    {
                        // Unlike the jar case, this stream stays open on the file, so the caller
                        // must close it.
                        return new java.io.FileInputStream(r);
                    }
                    continue;
                }
                JarFile jar = new JarFile(f);
                try
                {
                    ZipEntry entry = jar.getEntry(entryName);
                    if (entry != null)
                    {
                        InputStream in = jar.getInputStream(entry);
                        // The entry is copied into memory so the jar can be closed in the finally
                        // block before the stream is returned.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0)
                        {
                            out.write(buf, 0, n);
                        }
                        in.close();
                        return new ByteArrayInputStream(out.toByteArray());
                    }
                }
                finally
                {
                    jar.close();
                }
            }
            catch (Exception e)
            {
                if (logger != null && logger.isDebugEnabled())
                {
                    logger.debug("Could not read " + entryName + " from " + url, e);
                }
            }
        }
        return null;
    }
}
