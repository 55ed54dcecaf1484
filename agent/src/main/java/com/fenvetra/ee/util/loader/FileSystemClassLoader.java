package com.fenvetra.ee.util.loader;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader over jar files and directories added at run time (service jars, a service's lib
 * directory), asking its parent first.
 */
public class FileSystemClassLoader extends URLClassLoader
{
    static
    {
        // Must run in this class's static initializer, before any instance exists; it lets loads
        // of different class names proceed in parallel instead of locking the whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    private final ILogger logger;

    public FileSystemClassLoader(ClassLoader parent, ILogger logger)
    {
        super(new URL[0], parent);
        this.logger = logger;
    }

    /** Adds a jar file (or a directory of classes) to the search path. */
    public void addJarFile(String path)
    {
        if (path == null)
        {
            return;
        }
        addFile(new File(path));
    }

    /** Adds every jar file directly in the directory to the search path. */
    public void addDirectoryContainingJars(String directory)
    {
        if (directory == null)
        {
            return;
        }
        // listFiles gives null when the path is not a directory or cannot be read; its order is
        // unspecified, so the order of the jars on the path is too.
        File[] files = new File(directory).listFiles();
        if (files == null)
        {
            if (logger != null)
            {
                logger.warn("Not a readable directory: " + directory);
            }
            return;
        }
        for (File f : files)
        {
            // Subdirectories are not searched; ".JAR" matches as well.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".jar"))
            {
                addFile(f);
            }
        }
    }

    private void addFile(File f)
    {
        if (!f.exists())
        {
            if (logger != null)
            {
                logger.warn("Class path entry does not exist: " + f.getAbsolutePath());
            }
            return;
        }
        try
        {
            addURL(f.toURI().toURL());
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("Added " + f.getAbsolutePath() + " to " + this);
            }
        }
        catch (MalformedURLException e)
        {
            if (logger != null)
            {
                logger.warn("Cannot add " + f.getAbsolutePath() + " to the class path", e);
            }
        }
    }
}
