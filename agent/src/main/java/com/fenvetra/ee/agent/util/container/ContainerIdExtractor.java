/*
 * Looks for a 64-character lowercase hex id, first in every line of the cgroup file, then only in
 * mount info lines containing "/containers/", and returns the first match or null. Unreadable
 * files and read errors also give null.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the id of the container this JVM runs in, from the cgroup file of the process (cgroup v1
 * lines such as "4:cpu:/docker/&lt;64 hex&gt;") or, for cgroup v2, from the mount info
 * (".../containers/&lt;64 hex&gt;/..."). Null outside a container.
 */
public class ContainerIdExtractor
{
    /**
     * The pattern is unanchored, so it also matches the first 64 hex characters inside a longer
     * hex run.
     */
    private static final Pattern CONTAINER_ID = Pattern.compile("([0-9a-f]{64})");

    private final ILogger logger;
    private final String cgroupFile;
    private final String mountInfoFile;

    public ContainerIdExtractor(ILogger logger)
    {
        this(logger, "/proc/self/cgroup", "/proc/self/mountinfo");
    }

    /**
     * Package-private, so other file paths can be supplied; logger may be null, and every log call
     * checks for that.
     */
    ContainerIdExtractor(ILogger logger, String cgroupFile, String mountInfoFile)
    {
        this.logger = logger;
        this.cgroupFile = cgroupFile;
        this.mountInfoFile = mountInfoFile;
    }

    public String getContainerID()
    {
        String id = findIn(cgroupFile, null);
        if (id == null)
        {
            id = findIn(mountInfoFile, "/containers/");
        }
        if (logger != null && logger.isDebugEnabled())
        {
            logger.debug("Container id: " + id);
        }
        return id;
    }

    private String findIn(String path, String mustContain)
    {
        File f = new File(path);
        // A missing or unreadable file counts as no match rather than as an error.
        if (!f.canRead())
        {
            return null;
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(f));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (mustContain != null && !line.contains(mustContain))
                {
                    continue;
                }
                Matcher m = CONTAINER_ID.matcher(line);
                if (m.find())
                {
                    // The first matching line wins, and the finally block still closes the reader
                    // on this early return.
                    return m.group(1);
                }
            }
        }
        catch (IOException e)
        {
            // Read failures are logged at debug level only and end in null, the same result as no
            // match.
            if (logger != null && logger.isDebugEnabled())
            {
                logger.debug("Could not read " + path, e);
            }
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    // nothing more to do
                }
            }
        }
        return null;
    }
}
