package com.fenvetra.ee.util.io;

import java.io.File;
import java.io.IOException;

/**
 * Resolves paths the agent is given, relative ones against a base directory.
 */
public final class PathResolver
{
    private PathResolver()
    {
    }

    /**
     * The canonical path of path (resolved against baseDir when relative); IOException when it
     * does not exist on disk.
     */
    public static String getResolvedAndValidatedPathOnDisk(String baseDir, String path) throws IOException
    {
        if (path == null)
        {
            throw new IOException("No path given");
        }
        File f = new File(path);
        // An absolute path ignores baseDir; a null baseDir leaves a relative path to the working
        // directory.
        if (!f.isAbsolute() && baseDir != null)
        {
            f = new File(baseDir, path);
        }
        if (!f.exists())
        {
            throw new IOException("Path does not exist: " + f.getAbsolutePath());
        }
        // The canonical form resolves ".." and links, for example base "/opt/agent" with path
        // "../conf" gives "/opt/conf".
        return f.getCanonicalPath();
    }
}
