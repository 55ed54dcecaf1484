package com.fenvetra.ee.util.version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps agent binaries (zip files whose names carry their version) in a directory. The agent
 * versions found there are read once and cached in agentVersions until reset.
 */
public abstract class JavaAgentBinaryManager
{
    protected volatile File javaBinaryDirectory;
    /**
     * Null means the directory has not been scanned yet. It is volatile so a reset made on one
     * thread is seen by the others.
     */
    protected volatile List<AgentVersion> agentVersions;

    /** The directory holding the binaries. */
    public abstract File getJavaAgentBinariesDir();

    /** The directory the running agent is installed in. */
    public abstract File getJavaInstallDir();

    public void setJavaBinaryDirectory(File dir)
    {
        this.javaBinaryDirectory = dir;
        // Clearing the cache makes the next getAgentVersions call scan again.
        this.agentVersions = null;
    }

    /**
     * The versions of the zip files in the binaries directory, oldest first.
     */
    public List<AgentVersion> getAgentVersions()
    {
        // The field is read once, so a concurrent reset cannot make this call return null. Two
        // threads may both scan, and the last one to finish stores its list.
        List<AgentVersion> versions = agentVersions;
        if (versions == null)
        {
            versions = new ArrayList<AgentVersion>();
            File dir = getJavaAgentBinariesDir();
            File[] files = dir == null ? null : dir.listFiles();
            if (files != null)
            {
                for (File f : files)
                {
                    if (f.isFile() && f.getName().toLowerCase().endsWith(".zip"))
                    {
                        // Drops the 4-character ".zip", so "4.5.1.zip" becomes "4.5.1". Names that
                        // give no version are skipped.
                        AgentVersion v = new AgentVersion(f.getName().substring(0, f.getName().length() - 4));
                        if (v.isKnown())
                        {
                            versions.add(v);
                        }
                    }
                }
            }
            // Sorting by AgentVersion's natural order gives the oldest-first order the list
            // promises.
            Collections.sort(versions);
            agentVersions = versions;
        }
        // The view is read-only so callers cannot change the shared cached list.
        return Collections.unmodifiableList(versions);
    }

    /**
     * The zip file for this version in the binaries directory, or null.
     */
    public File getBinaryForVersion(AgentVersion version)
    {
        // Lists the directory on every call instead of using the cache, so a zip added after the
        // cache was filled is still found.
        File dir = getJavaAgentBinariesDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".zip")
                        && new AgentVersion(f.getName().substring(0, f.getName().length() - 4)).equals(version))
                {
                    return f;
                }
            }
        }
        return null;
    }
}
