package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

/**
 * Reads a JRockit crash dump, whose lines have the form "Name : value", with "Process ID" and
 * "Error Message" among them.
 */
public class JRockitCrashAnalyzer extends ACrashLogAnalyzer
{
    public JRockitCrashAnalyzer(File crashLog, ILogger logger)
    {
        super(crashLog, logger);
    }

    /**
     * Takes the first line whose text before its first colon equals name, ignoring case and
     * blanks, e.g. "  Process ID : 1234" gives "1234"; null when no line matches.
     */
    private String value(String name)
    {
        for (String line : lines())
        {
            String trimmed = line.trim();
            int colon = trimmed.indexOf(':');
            if (colon > 0 && trimmed.substring(0, colon).trim().equalsIgnoreCase(name))
            {
                return trimmed.substring(colon + 1).trim();
            }
        }
        return null;
    }

    public boolean matchesPID(long pid)
    {
        String value = value("Process ID");
        // Without a Process ID line the pid digits may appear anywhere in the file name, so pid 12
        // also matches a name containing 123.
        return value != null ? parseLeadingNumber(value) == pid : crashLog.getName().contains(Long.toString(pid));
    }

    public String getCrashReason()
    {
        return value("Error Message");
    }
}
