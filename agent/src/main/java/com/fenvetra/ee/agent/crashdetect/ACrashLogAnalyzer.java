/*
 * Gives each crash log analyzer one cached, size-limited read of its log. lines() reads the file
 * the first time it is called, and every later call, from any thread, gets the same unmodifiable
 * list, which subclasses search for the pid and reason. The crash time comes from the file itself,
 * and parseLeadingNumber pulls numbers such as a pid out of header text.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the head of a crash log once; subclasses find the pid, reason and time in its lines.
 */
abstract class ACrashLogAnalyzer implements ICrashAnalyzer
{
    /**
     * Only the first 400 lines are read, so a very large log costs bounded memory and time;
     * subclasses never see anything past them.
     */
    private static final int MAX_LINES = 400;

    protected final File crashLog;
    protected final ILogger logger;
    private List<String> lines;

    ACrashLogAnalyzer(File crashLog, ILogger logger)
    {
        this.crashLog = crashLog;
        this.logger = logger;
    }

    protected synchronized List<String> lines()
    {
        if (lines == null)
        {
            List<String> read = new ArrayList<String>();
            BufferedReader reader = null;
            try
            {
                // ISO-8859-1 maps every byte to a character, so binary or oddly encoded bytes
                // never make decoding fail.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(crashLog), StandardCharsets.ISO_8859_1));
                String line;
                while (read.size() < MAX_LINES && (line = reader.readLine()) != null)
                {
                    read.add(line);
                }
            }
            catch (IOException e)
            {
                if (logger != null)
                {
                    logger.warn("Unable to read crash log " + crashLog + ": " + e);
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
                    catch (IOException ignored)
                    {
                        // nothing to do
                    }
                }
            }
            // Cached even after an IOException, holding whatever lines were read, possibly none,
            // so a missing or unreadable file is not opened again.
            lines = Collections.unmodifiableList(read);
        }
        return lines;
    }

    /**
     * Crash logs do not always carry a parseable time; the file's modification time is close to
     * the crash.
     */
    public long getCrashTimestamp()
    {
        // File.lastModified gives 0 for a missing file, which fits the 0-when-unknown rule of
        // ICrashAnalyzer.
        return crashLog.lastModified();
    }

    static long parseLeadingNumber(String s)
    {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i)))
        {
            i++;
        }
        // "1234, tid=5678" gives 1234; "abc" or "" gives -1; a digit run too long for a long makes
        // parseLong throw.
        return i == 0 ? -1 : Long.parseLong(s.substring(0, i));
    }
}
