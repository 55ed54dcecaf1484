package com.fenvetra.util.org.apache.log4j;

import java.io.File;
import java.io.IOException;

/**
 * The agent's rolling file appender for log4j 1.2: a RollingFileAppender whose relative file name
 * is placed in the agent log directory (see FileAppender.setAgentLogDir) and whose directory is
 * created when missing.
 */
public class AppDynamicsRollingFileAppender extends RollingFileAppender
{
    public AppDynamicsRollingFileAppender()
    {
        super();
    }

    public AppDynamicsRollingFileAppender(Layout layout, String filename) throws IOException
    {
        super(layout, filename);
    }

    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException
    {
        // Making the name absolute first gives even a bare "agent.log" a parent, the working
        // directory.
        File parent = new File(fileName).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
        {
            // The directory is created before super opens the file.
            parent.mkdirs();
        }
        super.setFile(fileName, append, bufferedIO, bufferSize);
    }
}
