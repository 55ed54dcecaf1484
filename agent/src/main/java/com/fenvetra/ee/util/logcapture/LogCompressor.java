/*
 * Archiving runs in three steps. A pass over the given files buckets those that carry a date into
 * a date-sorted map. Each bucket is zipped, and its files are deleted only once the zip has been
 * written without error. Finally, all archives with the prefix in the last seen directory are
 * totalled and trimmed oldest first. The current-day string is fixed at construction, so a
 * long-lived instance keeps treating that day as today.
 */
package com.fenvetra.ee.util.logcapture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archives old log files: files are grouped by the date embedded in their names
 * (yyyy_MM_dd), each day's files are zipped into "&lt;prefix&gt;_&lt;date&gt;.zip" beside them and the
 * originals deleted; then the oldest archives are deleted until all archives together take at most
 * the given number of bytes. Files of the current day are left alone.
 */
public class LogCompressor
{
    /**
     * find() takes the leftmost such run anywhere in the name, and the pattern checks only digit
     * counts, not whether month or day are in range.
     */
    private static final Pattern EMBEDDED_DATE = Pattern.compile("(\\d{4}_\\d{2}_\\d{2})");

    private final String today;

    public LogCompressor()
    {
        this(new java.text.SimpleDateFormat("yyyy_MM_dd").format(new java.util.Date()));
    }

    /**
     * A supplied day must use the same yyyy_MM_dd form, or no file matches it and none is ever
     * skipped as current.
     */
    LogCompressor(String today)
    {
        this.today = today;
    }

    public void archiveFilesByEmbeddedFileNameDate(File[] files, long maxTotalArchiveBytes, String archivePrefix)
    {
        if (files == null || files.length == 0)
        {
            return;
        }
        // Date keys in yyyy_MM_dd sort as text in date order, so the TreeMap archives days oldest
        // first.
        java.util.Map<String, List<File>> byDate = new java.util.TreeMap<String, List<File>>();
        File dir = null;
        for (File f : files)
        {
            Matcher m = EMBEDDED_DATE.matcher(f.getName());
            // Directories, existing archives, names without a date and files of today are all left
            // out.
            if (!f.isFile() || f.getName().endsWith(".zip") || !m.find() || m.group(1).equals(today))
            {
                continue;
            }
            // dir ends up as the parent of the last candidate, and only that directory's archives
            // are trimmed.
            dir = f.getParentFile();
            List<File> list = byDate.get(m.group(1));
            if (list == null)
            {
                list = new ArrayList<File>();
                byDate.put(m.group(1), list);
            }
            list.add(f);
        }
        for (java.util.Map.Entry<String, List<File>> e : byDate.entrySet())
        {
            File zip = new File(e.getValue().get(0).getParentFile(), archivePrefix + "_" + e.getKey() + ".zip");
            try
            {
                zipFiles(zip, e.getValue());
                for (File f : e.getValue())
                {
                    f.delete();
                }
            }
            catch (IOException ex)
            {
                // On failure the partial zip is removed and the originals stay, so a later run
                // tries that day again.
                zip.delete();
            }
        }
        if (dir != null)
        {
            // Trimming happens only when at least one file was a candidate; with no candidates,
            // dir is still null.
            trimArchives(dir, archivePrefix, maxTotalArchiveBytes);
        }
    }

    private static void zipFiles(File zip, List<File> files) throws IOException
    {
        // Append is false, so an archive already named for that day is replaced by one holding
        // only the files of this run.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip, false));
        try
        {
            byte[] buf = new byte[8192];
            for (File f : files)
            {
                out.putNextEntry(new ZipEntry(f.getName()));
                InputStream in = new FileInputStream(f);
                try
                {
                    int n;
                    while ((n = in.read(buf)) > 0)
                    {
                        out.write(buf, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                out.closeEntry();
            }
        }
        finally
        {
            out.close();
        }
    }

    private static void trimArchives(File dir, final String prefix, long maxTotalBytes)
    {
        File[] archives = dir.listFiles();
        if (archives == null)
        {
            return;
        }
        List<File> mine = new ArrayList<File>();
        long total = 0;
        for (File f : archives)
        {
            // Only files named "<prefix>_...zip" count towards the limit; archives with other
            // prefixes in the same directory are neither counted nor deleted.
            if (f.isFile() && f.getName().startsWith(prefix + "_") && f.getName().endsWith(".zip"))
            {
                mine.add(f);
                total += f.length();
            }
        }
        File[] sorted = mine.toArray(new File[mine.size()]);
        Arrays.sort(sorted, new Comparator<File>()
        {
            public int compare(File a, File b)
            {
                // With the same prefix, names differ in the date part, so name order puts the
                // oldest archive first.
                return a.getName().compareTo(b.getName());
            }
        });
        // For example, with a limit of 100 and archives of 40, 50 and 30 bytes, oldest first, the
        // total is 120. Deleting the first leaves 80 and the loop stops. A limit of 0 or less
        // deletes every archive.
        for (int i = 0; i < sorted.length && total > maxTotalBytes; i++)
        {
            total -= sorted[i].length();
            sorted[i].delete();
        }
    }
}
