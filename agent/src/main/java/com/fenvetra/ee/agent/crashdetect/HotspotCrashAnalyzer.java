package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.util.List;

/**
 * Reads a HotSpot fatal error log (hs_err_pid&lt;pid&gt;.log). Its header names the signal or error
 * and the pid, for example "#  SIGSEGV (0xb) at pc=0x00007f..., pid=1234, tid=5678".
 */
public class HotspotCrashAnalyzer extends ACrashLogAnalyzer
{
    public HotspotCrashAnalyzer(File crashLog, ILogger logger)
    {
        super(crashLog, logger);
    }

    /**
     * Only the first "#" line containing "pid=" decides, so a different pid there returns false
     * without looking at the file name.
     */
    public boolean matchesPID(long pid)
    {
        for (String line : lines())
        {
            int at = line.indexOf("pid=");
            if (line.startsWith("#") && at >= 0)
            {
                // at + 4 skips the four characters of "pid=", so "pid=1234, tid=5678" is parsed
                // from "1234, tid=5678".
                return parseLeadingNumber(line.substring(at + 4)) == pid;
            }
        }
        // hs_err files are named after the pid when no -XX:ErrorFile pattern says otherwise
        return crashLog.getName().contains("pid" + pid);
    }

    /**
     * The first header line after "A fatal error has been detected", without its pc/pid part.
     */
    public String getCrashReason()
    {
        List<String> lines = lines();
        boolean afterBanner = false;
        for (String line : lines)
        {
            if (line.contains("A fatal error has been detected"))
            {
                afterBanner = true;
                continue;
            }
            if (afterBanner && line.startsWith("#"))
            {
                String text = line.substring(1).trim();
                if (text.length() == 0)
                {
                    continue;
                }
                int pc = text.indexOf(" at pc=");
                // Cuts the address part, e.g. "SIGSEGV (0xb) at pc=0x..., pid=1234" gives "SIGSEGV
                // (0xb)".
                return pc > 0 ? text.substring(0, pc).trim() : text;
            }
        }
        // Used when there is no banner, or no non-empty "#" line follows it.
        for (String line : lines)
        {
            // Lines without "#" become "", so only header lines can match.
            String text = line.startsWith("#") ? line.substring(1).trim() : "";
            if (text.contains("Error") || text.startsWith("SIG") || text.startsWith("EXCEPTION"))
            {
                return text;
            }
        }
        return null;
    }
}
