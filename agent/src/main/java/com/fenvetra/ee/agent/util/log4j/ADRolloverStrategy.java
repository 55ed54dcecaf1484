/*
 * Rolls log files by renaming the active file to an indexed name under the shared time stamp, then
 * optionally compressing it. log4j calls createStrategy with the configuration attributes, then
 * calls rollover on each roll. The first roll of an instance produces index 0; each later roll
 * first purges old indexed files of the same time stamp and then takes the next index. The
 * in-memory index and first-roll flag tie the numbering to this instance's own history, not to the
 * files already on disk.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.Deflater;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.action.AbstractAction;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.FileRenameAction;
import org.apache.logging.log4j.core.appender.rolling.action.GzCompressAction;
import org.apache.logging.log4j.core.appender.rolling.action.ZipCompressAction;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.util.Integers;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name = "ADRolloverStrategy", category = "Core", printObject = true)
public class ADRolloverStrategy implements RolloverStrategy {

    private static final String EXT_ZIP = ".zip";
    private static final String EXT_GZIP = ".gz";
    private static final String DOT_LOG = ".log";

    private static final int MIN_WINDOW_SIZE = 1;
    private static final int DEFAULT_WINDOW_SIZE = 7;
    protected static final Logger LOGGER = StatusLogger.getLogger();

    public static final int NUM_MUST_EXIST_FILE = 2;
    /**
     * Marks the first rolled file of a set; purgeCurrentSet never deletes a file whose name
     * contains it.
     */
    public static final String FIRST_LOG = ".0.log";

    /**
     * Starts true, and getAndSet lets exactly one rollover call take the index-0 branch.
     */
    private final IAgentAtomicBoolean firstRollover = new AgentAtomicBooleanImpl(true);
    private int maxBackupFiles;
    private int compressionLevel;
    private String compressionExtension;
    /**
     * Index of the last rolled file: set to 0 on the first rollover and pre-incremented on each
     * later one, so the second roll gets 1, the third 2.
     */
    private int currentIndex;

    private ADRolloverStrategy(int maxBackupFiles, int compressionLevel, String compressionExtension) {
        this.maxBackupFiles = maxBackupFiles;
        this.compressionLevel = compressionLevel;
        this.compressionExtension = compressionExtension;
    }

    @PluginFactory
    public static ADRolloverStrategy createStrategy(
            @PluginAttribute("max") final String max,
            @PluginAttribute("compressionLevel") final String compressionLevelStr,
            @PluginAttribute("format") final String format) {

        // A missing max keeps the default of 7 backups, a non-numeric one makes Integer.parseInt
        // throw NumberFormatException, and values below 1 are raised to 1.
        int maxBackupFiles = DEFAULT_WINDOW_SIZE;
        if (max != null) {
            maxBackupFiles = Integer.parseInt(max);
            if (maxBackupFiles < MIN_WINDOW_SIZE) {
                maxBackupFiles = MIN_WINDOW_SIZE;
                LOGGER.warn("Will only zip first log file. Will not roll any log file");
            }
        }
        // An absent compressionLevel falls back to Deflater.DEFAULT_COMPRESSION. Only
        // Deflater.NO_COMPRESSION (0) disables compression, which gives an empty extension and no
        // compress action in rollover; otherwise any format but zip, in any case, selects gzip.
        final int compressionLevel = Integers.parseInt(compressionLevelStr, Deflater.DEFAULT_COMPRESSION);
        final String compressionExtension;
        if (compressionLevel == Deflater.NO_COMPRESSION) {
            compressionExtension = "";
        } else {
            if ("zip".equalsIgnoreCase(format)) {
                compressionExtension = EXT_ZIP;
            } else {
                compressionExtension = EXT_GZIP;
            }
        }
        return new ADRolloverStrategy(maxBackupFiles, compressionLevel, compressionExtension);
    }

    @Override
    public RolloverDescription rollover(final RollingFileManager manager) {
        String activeFileName = manager.getFileName();
        File activeFile = new File(activeFileName);
        String activeFileWithoutDirName = activeFile.getName();
        String logDirectoryString = activeFile.getAbsoluteFile().getParent();
        // The appender's single time stamp is reused so that rolled names share the stamp of the
        // files it created.
        String timeStamp = ADRollingRandomAccessFileAppender.getTimeStampString();

        // The prefix is the file name up to its first dot. For an active file /logs/agent.T.log
        // with time stamp T, fileNameBase becomes /logs/agent.T. and the rolled files are
        // /logs/agent.T.0.log, /logs/agent.T.1.log and so on.
        int prefixIndex = activeFileWithoutDirName.indexOf('.');
        // If this is the namesake file, then it has no '.'
        prefixIndex = prefixIndex == -1 ? activeFileWithoutDirName.length() : prefixIndex;
        String prefix = logDirectoryString + File.separator + activeFileWithoutDirName.substring(0, prefixIndex);

        String fileNameBase = prefix + "." + timeStamp + ".";
        String renameTo;
        if (firstRollover.getAndSet(false)) {
            renameTo = fileNameBase + "0" + DOT_LOG;
            currentIndex = 0; 
        } else {
            // With a max of 1 no purge is attempted, so every roll after the first takes the
            // branch below.
            boolean purgePreviousLogs = maxBackupFiles > MIN_WINDOW_SIZE;
            if (!purgePreviousLogs || !purgeCurrentSet(maxBackupFiles, fileNameBase, DOT_LOG + compressionExtension, activeFile)) {
                // rolling fails in this case
                return new RolloverDescriptionImpl(activeFileName, false, new AbstractAction() {
                    @Override
                    public boolean execute() {
                        return new File(activeFileName).delete();
                    }
                }, null);
            }
            renameTo = fileNameBase + ++currentIndex + DOT_LOG;
        }

        // The rename is the synchronous action, and the true flag asks log4j to rename even an
        // empty file.
        FileRenameAction action = new FileRenameAction(new File(activeFileName), new File(renameTo), true);
        Action compressAction = null;
        // The compress action runs after the rename, writes renameTo plus the extension and,
        // through its true flag, deletes the uncompressed source. With an empty extension neither
        // branch matches.
        if (compressionExtension.equals(EXT_GZIP)) {
                compressAction = new GzCompressAction(new File(renameTo), new File(renameTo + compressionExtension), true);
        } else if (compressionExtension.equals(EXT_ZIP)) {
                compressAction = new ZipCompressAction(new File(renameTo), new File(renameTo + compressionExtension), true, compressionLevel);
        }
        return new RolloverDescriptionImpl(activeFileName, false, action, compressAction);
    }

    /**
     * Deletes the oldest files of the current set, except the first rolled file, until fewer than max remain
     *
     * @param max            max number of files in the current set
     * @param fileNameBase   base of the log file names in the current set without index and extension
     * @param extension      extension of the file names in the current set
     * @param activeFile     the file currently written to, never deleted
     * @return true if fewer than max files of the set remain
     */
    protected boolean purgeCurrentSet(int max, final String fileNameBase, final String extension, final File activeFile) {
        LOGGER.debug("Running purger");
        File logsDir = activeFile.getParentFile();
        if (logsDir == null || !logsDir.exists() || !logsDir.isDirectory()) {
            LOGGER.error("Cannot get directory. Rolling failed");
            return false;
        }

        // Only files of the current set count: those with the same path prefix and time stamp and
        // the expected extension, excluding the active file.
        File[] files = logsDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getAbsolutePath().startsWith(fileNameBase) &&
                        file.getName().endsWith(extension) &&
                        !file.equals(activeFile);
            }
        });

        // listFiles returns null on an I/O error, and that is treated as a failed roll.
        if (files == null) {
            LOGGER.error("Cannot get directory. Rolling failed");
            return false;
        }

        // Counts successful deletions only, so a failed delete leaves its file counted and the
        // loop moves on to the next oldest.
        int deleted = 0;
        if (files.length < max) {
            return true;
        }
        // sort the oldest files to the beginning
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return compareRollingDigits(o1, o2, fileNameBase, extension);
            }
        });

        // delete the oldest files, keeping the first rolled file
        for (int i = 0; i < files.length && files.length - deleted >= max; i++) {
            // Deletion walks from the oldest file and stops once fewer than max remain. With max 7
            // and indices 0 to 7, index 0 is skipped, 1 and 2 are deleted, and six files remain.
            if (!files[i].getName().contains(FIRST_LOG)) {
                File oldestFile = files[i];
                if (!oldestFile.exists()) {
                    LOGGER.warn("File does not exist will not delete the oldest file");
                }
                if (!oldestFile.delete()) {
                    LOGGER.warn("Failed to delete the oldest log file {}.", oldestFile.getAbsolutePath());
                } else {
                    LOGGER.debug("Deleted oldest file {}", oldestFile.getName());
                    deleted++;
                }
            }
        }

        // True means the rename that follows keeps the set within max files, counting the new one.
        return files.length - deleted < max;
    }


    /**
     * Orders files by the number between fileNameBase and the extension; for example,
     * /logs/agent.T.3.log.gz gives 3. A part that does not parse counts as -1 and sorts before
     * index 0.
     */
    private int compareRollingDigits(File f1, File f2, String fileNameBase, String extension) {
        String p1 = f1.getAbsolutePath();
        String p2 = f2.getAbsolutePath();
        return StringOperations.safeParseInteger(p1.substring(fileNameBase.length(), p1.length() - extension.length()), -1) -
                StringOperations.safeParseInteger(p2.substring(fileNameBase.length(), p2.length() - extension.length()), -1);
    }

    @Override
    public String toString() {
        return String.format("ADRolloverStrategy with max %d, compressionLevel %d, format %s", maxBackupFiles,
                compressionLevel, compressionExtension);
    }
}
