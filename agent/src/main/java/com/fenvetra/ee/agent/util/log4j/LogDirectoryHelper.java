/*
 * Trims a log directory to the newest maxBackups time-stamped runs. cleanup collects the distinct
 * time stamps found in .log, .gz and .zip file names. When there are more than maxBackups, it
 * deletes, oldest first, every file whose name contains one of the surplus stamps. It returns true
 * only if at least one file was deleted.
 */
package com.fenvetra.ee.agent.util.log4j;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogDirectoryHelper {

    private static final String DOT_LOG = ".log";
    private static final String DOT_GZ = ".gz";
    private static final String DOT_ZIP = ".zip";
    /**
     * Matches the yyyy_MM_dd__HH_mm_ss stamp used when the appender names its log files. The
     * fixed-width digit fields make string order equal time order.
     */
    private static final Pattern TIME_STAMP_PATTERN = Pattern.compile("\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}");

    public static boolean cleanup(final String logsDirPath, int maxBackups, IADLogger logger) {
        File logsDir = new File(logsDirPath);
        if (!logsDir.isDirectory()) {
            logger.error("Logging directory is not a directory");
            return false;
        }

        File[] files = logsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(DOT_LOG) ||
                        pathname.getName().endsWith(DOT_GZ) ||
                        pathname.getName().endsWith(DOT_ZIP);
            }
        });

        if (files == null) {
            logger.error("Logging directory is not a directory so no file is cleaned up");
            return false;
        }

        HashSet<String> uniqueTimeStamps = new HashSet<String>();
        for (File file : files) {
            String timeStamp = extractTimeStamp(file.getName(), logger);
            if (timeStamp != null) {
                uniqueTimeStamps.add(timeStamp);
            }
        }

        // Equal counts also skip cleanup, and false here means nothing was deleted.
        if (uniqueTimeStamps.size() <= maxBackups) {
            logger.debugParams("No clean up is required because unique timestamps {} is smaller than backup size {}",
                    new Object[]{uniqueTimeStamps, maxBackups});
            return false;
        }

        // The natural-order heap yields the oldest stamp first. With 5 stamps and maxBackups 3,
        // the loop polls and deletes the two oldest.
        Queue<String> timeStampHeap = new PriorityQueue<String>(uniqueTimeStamps);
        boolean removed = false;
        for (int i = 0; i < uniqueTimeStamps.size() - maxBackups; i++) {
            String finalMinTimeStamps = timeStampHeap.poll();
            // The delete call comes first, so short-circuiting never skips it once removed is
            // true.
            removed = deleteFileOfTimeStamp(finalMinTimeStamps, logsDir, logger) || removed;
        }

        return removed;
    }

    private static String extractTimeStamp(String fileName, IADLogger logger) {
        Matcher matcher = TIME_STAMP_PATTERN.matcher(fileName);
        // Only the first stamp found in a name counts.
        if (matcher.find())
            return matcher.group();
        else {
            logger.debugParams("File [{}] does not contain a time stamp", new Object[]{fileName});
            return null;
        }
    }

    private static boolean deleteFileOfTimeStamp(final String timeStamp, File logsDir, IADLogger logger) {
        boolean removed = false;
        // Matches by name alone, so any file in the directory whose name contains the stamp is
        // deleted, whatever its extension.
        File[] files = logsDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().contains(timeStamp);
            }
        });
        if (files == null) {
            logger.error("No file contains min time stamp " + timeStamp);
            return false;
        }
        for (File f : files) {
            if (f.delete()) {
                logger.debugParams("File [{}] is deleted", new Object[]{f.getName()});
                removed = true;
            } else {
                logger.warn("File [" + f.getName() + "] is not deleted");
            }
        }
        return removed;
    }
}
