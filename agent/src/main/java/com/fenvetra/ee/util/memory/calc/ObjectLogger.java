/*
 * Writes text dump files about a measured object into a log directory. logObjectContent builds a
 * file name from the object name and the current date and time. It then appends the object's
 * non-empty collections and maps to that file, one element or entry per line. logObjectSummary
 * appends a histogram's total size and its per-type counts and byte sizes to a file named after
 * the histogram. Every write opens the file with RandomAccessFile, seeks to its end so earlier
 * output is kept, and closes the file in a finally block.
 */
package com.fenvetra.ee.util.memory.calc;

import com.fenvetra.ee.util.io.FileUtil;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.memory.IObjectContentLogger;
import com.fenvetra.ee.util.memory.IObjectSummaryLogger;
import com.fenvetra.ee.util.memory.ObjectHistogram;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class ObjectLogger implements IObjectContentLogger, IObjectSummaryLogger
{
    private ILogger logger;

    private String logDir;

    public static final char NEW_LINE = '\n';

    public static final char TAB = '\t';

    public static final String NULL = "NULL";

    /**
     * Shared by all instances and created lazily on the first init call; dateFormat renders the
     * month abbreviation in the default locale, the day and a four-digit year, and timeFormat
     * renders the hour, minute and second.
     */
    private static SimpleDateFormat dateFormat;

    private static SimpleDateFormat timeFormat;

    /**
     * Default limit of 100,000,000 bytes, copied into maxFileSize for each new instance;
     * setMaxFileSize can then change it per instance.
     */
    private static long MAX_FILE_SIZE = 100000000; // 100 MB

    private long maxFileSize = MAX_FILE_SIZE;

    public ObjectLogger(ILogger logger, String logDir)
    {
        this.logger = logger;
        this.logDir = logDir;
    }

    public String getLogsDir()
    {
        return logDir;
    }

    /**
     * Read by init on the next logObjectContent call; summary files written by logObjectSummary
     * are never checked against it.
     */
    public void setMaxFileSize(long size)
    {
        this.maxFileSize = size;
    }

    /**
     * Collections are appended before maps, so in the file the maps section always follows the
     * collections section; when name is null nothing is written, although init still runs.
     */
    public void logObjectContent(final Object root, final String name, final long id,
            final Set<Collection<Object>> collectionContents,
            final Set<Map<Object, Object>> mapContents)
    {
        String fileName = init(name);
        if (null != name)
        {
            logCollection(name, fileName, collectionContents);
            logMaps(name, fileName, mapContents);
        }
    }

    /**
     * Each line pairs a type key from getContainedObjectCount with its count and with the size
     * looked up under the same key in getContainedObjectSize, giving for example
     * "java.lang.String: instance count [3], size in bytes [72]".
     */
    public void logObjectSummary(ObjectHistogram summary)
    {
        StringBuilder objectLogSummary = new StringBuilder();
        objectLogSummary.append("Total Size = ").append(summary.getSize());
        objectLogSummary.append(NEW_LINE).append("Content Summary");
        for (String s : summary.getContainedObjectCount().keySet())
        {
            objectLogSummary.append(NEW_LINE).append(s).append(": instance count [").append(
                summary.getContainedObjectCount().get(s)).append("], size in bytes [").append(
                summary.getContainedObjectSize().get(s)).append(']');
        }
        objectLogSummary.append(NEW_LINE);
        // The summary goes to a file named exactly by the histogram name inside logDir, without
        // the date and time parts or the sanitizing that init applies to content dump names.
        logSummary(summary.getName(), objectLogSummary);
    }

    private String init(String objName)
    {
        try
        {
            // Both formats are created together, so a non-null dateFormat means timeFormat is set
            // as well.
            if (null == dateFormat)
            {
                dateFormat = new SimpleDateFormat("MMMddyyyy");
                timeFormat = new SimpleDateFormat("HH_mm_ss");
            }
            StringBuilder contentDumpFileName = new StringBuilder();
            Date currentDate = new Date();
            // The name has the form MemoryDump_<MMMddyyyy>_<HH_mm_ss>_<objName>.txt, so repeated
            // calls for the same object within one second share one file and append to it.
            contentDumpFileName.append("MemoryDump_").append(dateFormat.format(currentDate))
                    .append("_").append(timeFormat.format(currentDate)).append("_").append(objName)
                    .append(".txt");

            // The sanitized name is used both for the size check here and as the return value, so
            // logCollection and logMaps open this same file.
            String name = FileUtil.sanitizeToValidFilePath(contentDumpFileName.toString());
            File f = new File(logDir, name);
           // length() is 0 for a file that does not exist yet, so a new name never triggers a
           // reset; only a file strictly longer than the limit is deleted and recreated empty, for
           // example one of 100,000,001 bytes under the default.
           long size = f.length();
           if(size>maxFileSize){
               this.logger.info("Object log file for ["+ name +"] has reached max limit ["+ maxFileSize
                    +"], deleting current file and creating a new file.");
           boolean success = f.delete();
           if( !success){
               this.logger.info("Failed to delete Object log file ["+ f.getAbsolutePath()+"]");
           }
           else if (!f.createNewFile()){
               this.logger.warn("Failed to create new file "+ f);
           }
           }
            
            return name;
        }
        catch (Throwable t)
        {
            // Any Throwable raised while building the name or resetting the file makes init return
            // null instead of propagating it.
            this.logger.error("Error in initializing Object Logger ", t);
            return null;
        }

    }

    private void logSummary(String name, StringBuilder sb)
    {
        RandomAccessFile raf = null;
        try
        {
            File f = new File(logDir, name);
            // Mode rw creates the file when it is absent, and seeking to the current length turns
            // every write into an append.
            raf = new RandomAccessFile(f, "rw");
            raf.seek(raf.length());
            // getBytes encodes with the platform default charset, as do all the other writes in
            // this class.
            raf.write(sb.toString().getBytes());
        }
        catch (IOException e)
        {
            this.logger.error(e.getMessage(), e);
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException e1)
                {
                    this.logger.error("Error while closing file for " + name, e1);
                }
            }

        }
    }

    private void logCollection(String objName, String fileName, Set<Collection<Object>> collections)
    {
        RandomAccessFile raf = null;

        try
        {
            File f = new File(logDir, fileName);
            StringBuilder sb = new StringBuilder();
            // The section starts with a blank line, a timestamp and a header whose count includes
            // empty collections, even though those are skipped below.
            sb.append(NEW_LINE);
            raf = new RandomAccessFile(f, "rw");
            raf.seek(raf.length());
            sb.append(new Date()).append(NEW_LINE);
            sb.append("Logging collection instances of the object [").append(objName).append(
                "], Total number of Collections = ").append(collections.size()).append(NEW_LINE);
            raf.write(sb.toString().getBytes());
            try
            {
                for (Collection<Object> col : collections)
                {
                    if (col.size() == 0)
                    {
                        continue;
                    }
                    // The builder is cleared before each line, so each write carries only that
                    // line's text.
                    sb.setLength(0);
                    sb.append("Class :").append(col.getClass().getName()).append(", Size :")
                            .append(col.size());
                    sb.append(NEW_LINE);
                    raf.write(sb.toString().getBytes());

                    // log the collection elements
                    for (Object entry : col)
                    {
                        sb.setLength(0);
                        if (null == entry)
                        {
                            // Null elements print as the NULL marker, while other elements are
                            // written using the text that StringBuilder.append produces for them.
                            entry = NULL;
                        }
                        sb.append(entry).append(NEW_LINE);
                        raf.write(sb.toString().getBytes());
                    }
                }
            }
            catch (ConcurrentModificationException e)
            {
                // The catch sits outside the loop over collections, so a concurrent change stops
                // logging of all remaining collections too, while the lines already written stay
                // in the file.
                this.logger
                        .info("Colletion object being logged was concurrently modified by application, aborting logging");
            }
        }
        catch (Throwable t)
        {
            // Any other failure, including an I/O error, ends the whole collections section and is
            // only logged.
            this.logger.error("Error in dumping contents of the collections in object " + objName,
                    t);
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    // Closed in finally so the file handle is released even when logging stops
                    // early; a failure to close is only logged.
                    raf.close();
                }
                catch (IOException e1)
                {
                    this.logger.error("Error while closing file for " + objName, e1);
                }
            }

        }
    }

    /**
     * Follows the same pattern as logCollection: a header with the map count, then for each
     * non-empty map a Class/Size line followed by one "key,value" line per entry.
     */
    private void logMaps(String objName, String fileName, Set<Map<Object, Object>> maps)
    {
        RandomAccessFile raf = null;

        try
        {
            File f = new File(logDir, fileName);
            StringBuilder sb = new StringBuilder();
            sb.append(NEW_LINE);
            raf = new RandomAccessFile(f, "rw");
            raf.seek(raf.length());
            sb.append(new Date()).append(NEW_LINE);
            sb.append("Logging map instances of the object [").append(objName).append(
                "], Total number of Maps = ").append(maps.size()).append(NEW_LINE);
            raf.write(sb.toString().getBytes());
            try
            {
                for (Map<Object, Object> m : maps)
                {
                    if (m.size() == 0)
                    {
                        continue;
                    }
                    sb.setLength(0);
                    sb.append("Class :").append(m.getClass().getName()).append(", Size :").append(
                            m.size());
                    sb.append(NEW_LINE);
                    raf.write(sb.toString().getBytes());

                    // log keys and values
                    for (Map.Entry<Object, Object> entry : m.entrySet())
                    {
                        sb.setLength(0);
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        if (null == key)
                        {
                            // Null keys and values are written as NULL, so an entry with a null
                            // value prints as "key,NULL".
                            key = NULL;
                        }
                        if (null == value)
                        {
                            value = NULL;
                        }
                        try
                        {
                            sb.append(key).append(",").append(value).append(NEW_LINE);
                        }
                        catch (NullPointerException e)
                        {
                            // A NullPointerException while turning a key or value into text skips
                            // only that entry; the rest of the map is still logged.
                            continue;
                        }

                        raf.write(sb.toString().getBytes());
                    }
                }
            }
            catch (ConcurrentModificationException e)
            {
                // As in logCollection, the catch is outside the map loop, so a concurrent change
                // ends logging of every remaining map.
                this.logger
                        .info("Map object being logged was concurrently modified by application, aborting logging");
            }

        }
        catch (Throwable t)
        {
            // Other failures, such as a write error, end the maps section and are logged without
            // being rethrown.
            this.logger.error("Error in dumping contents of the maps in object " + objName, t);
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException e1)
                {
                    this.logger.error("Error while closing file for " + objName, e1);
                }
            }

        }
    }

}
