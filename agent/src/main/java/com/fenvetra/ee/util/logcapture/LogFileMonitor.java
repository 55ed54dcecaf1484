package com.fenvetra.ee.util.logcapture;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

/**
 * Follows a log file and gives what was added to it since the last read. Only lines in which the
 * filter regex is found are kept (all lines when there is no filter). At most deltaCap bytes are
 * read per call (the newest ones when more were added), and at most compressionLimit lines are
 * returned (the newest). A file that got shorter (rotated) is read again from its start.
 */
public class LogFileMonitor
{
    /** The lines added since the previous read. */
    public static final class LogDelta
    {
        private final String logData;
        private final int lineCount;

        LogDelta(String logData, int lineCount)
        {
            this.logData = logData;
            this.lineCount = lineCount;
        }

        public String getLogData()
        {
            return logData;
        }

        public int getLineCount()
        {
            return lineCount;
        }
    }

    private final File file;
    private final Pattern filter;
    private final int maxLines;
    private final int deltaCap;
    private long position;

    public LogFileMonitor(String filePath, String filter, int compressionLimit, int deltaCap) throws IOException
    {
        this.file = new File(filePath);
        if (!file.isFile())
        {
            throw new IOException("Not a file: " + filePath);
        }
        this.filter = filter == null || filter.length() == 0 ? null : Pattern.compile(filter);
        this.maxLines = compressionLimit;
        this.deltaCap = deltaCap;
        // Because reading starts at the current end, content already in the file at construction
        // is never returned.
        this.position = file.length();
    }

    public synchronized LogDelta getCurrentLogDelta() throws IOException
    {
        long length = file.length();
        // Shrinking is the only sign of rotation; a file replaced by one at least as long is read
        // on from the old position.
        if (length < position)
        {
            position = 0;
        }
        long start = position;
        // A cap of 0 or less means no cap. With position 200, length 1000 and cap 500, reading
        // starts at 500, bytes 200 to 499 are never read, and the first line may be partial.
        if (deltaCap > 0 && length - start > deltaCap)
        {
            start = length - deltaCap;
        }
        byte[] bytes = new byte[(int) Math.max(0, length - start)];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try
        {
            raf.seek(start);
            raf.readFully(bytes);
        }
        finally
        {
            raf.close();
        }
        // A last line without a newline is returned now, and text later appended to it comes back
        // as a separate line.
        position = length;
        String text = new String(bytes, StandardCharsets.UTF_8);
        Deque<String> lines = new ArrayDeque<String>();
        for (String line : text.split("\r?\n"))
        {
            if (line.length() == 0 || (filter != null && !filter.matcher(line).find()))
            {
                continue;
            }
            lines.addLast(line);
            if (maxLines > 0 && lines.size() > maxLines)
            {
                lines.removeFirst();
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines)
        {
            sb.append(line).append('\n');
        }
        return new LogDelta(sb.toString(), lines.size());
    }
}
