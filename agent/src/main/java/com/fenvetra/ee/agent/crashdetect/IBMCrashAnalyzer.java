/*
 * Matches an IBM javacore to a pid and extracts the dump reason from its tagged lines. When no
 * process-id line is among the lines read, it falls back to the file name.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;

/**
 * Reads an IBM javacore file: "1CIPROCESSID   Process ID: 1234 (0x4D2)" gives the pid and
 * "1TISIGINFO     Dump Event ..." the reason.
 */
public class IBMCrashAnalyzer extends ACrashLogAnalyzer
{
    public IBMCrashAnalyzer(File crashLog, ILogger logger)
    {
        super(crashLog, logger);
    }

    public boolean matchesPID(long pid)
    {
        for (String line : lines())
        {
            if (line.startsWith("1CIPROCESSID"))
            {
                int at = line.indexOf(':');
                // The first 1CIPROCESSID line decides: "Process ID: 1234 (0x4D2)" leaves "1234
                // (0x4D2)" after the colon, which parses as 1234.
                return at > 0 && parseLeadingNumber(line.substring(at + 1).trim()) == pid;
            }
        }
        return crashLog.getName().contains("." + pid + ".") || crashLog.getName().startsWith("javacore" + pid + ".");
    }

    public String getCrashReason()
    {
        for (String line : lines())
        {
            if (line.startsWith("1TISIGINFO"))
            {
                return line.substring("1TISIGINFO".length()).trim();
            }
        }
        return null;
    }
}
