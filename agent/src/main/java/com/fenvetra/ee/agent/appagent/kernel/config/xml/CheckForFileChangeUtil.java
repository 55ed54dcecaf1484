/*
 * Polls a set of watched files by their last-modified time and tells registered listeners about
 * changes and deletions. The caller owns the timestamp map, which both methods read and update
 * between polls. Calling storeLastModifiedTimestamp first sets a baseline, so the next check does
 * not report an unchanged file as new. A path with no stored timestamp counts as changed on the
 * next check.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigFileChangeListener;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CheckForFileChangeUtil {

    /**
     * Each watched path falls into one of three cases: a readable regular file is compared by
     * timestamp, a file that exists but is unusable is only warned about, and a file that has
     * vanished after being seen is reported as deleted.
     */
    static void checkForFileChanges(IADLogger logger, Map<String, Long> fileTimestamps,
                                    Map<String, List<IConfigFileChangeListener>> filesWatched) {
        for (Map.Entry<String, List<IConfigFileChangeListener>> entry : filesWatched.entrySet()) {
            String filePath = entry.getKey();
            File file = new File(filePath);
            Long oldTimestamp = fileTimestamps.get(filePath);
            if (file.exists() && file.canRead() && file.isFile()) {
                long newTimestamp = file.lastModified();
                // Example: stored 1000 and now 2000 gives onChange(path, 1000, 2000). Nothing
                // stored and now 2000 gives onChange(path, 0, 2000).
                if (oldTimestamp == null || oldTimestamp != newTimestamp) {
                    logger.info("File changed: " + filePath);
                    // The new timestamp is stored before listeners run, so a listener that throws
                    // does not cause the same change to be reported again on the next poll.
                    fileTimestamps.put(filePath, newTimestamp);
                    List<IConfigFileChangeListener> listeners = entry.getValue();
                    if (listeners != null) {
                        for (int i = 0; i < listeners.size(); i++) {
                            IConfigFileChangeListener listener = listeners.get(i);
                            // Each listener gets its own try block, so one failing listener does
                            // not stop the rest from being notified.
                            try {
                                listener.onChange(filePath, oldTimestamp != null ? oldTimestamp : 0L, newTimestamp);
                            } catch (Throwable e) {
                                logger.error(
                                        "File Listener " + listener.getClass().getName() + " threw exception during onChange",
                                        e);
                            }

                        }
                    }
                }
            } else if (file.exists()) {
                // The timestamp is left untouched here, so this warning repeats on every poll
                // until the file becomes readable.
                logger.warn("Cannot process changed file [" + filePath + "] canRead:" + file.canRead() + ", isFile:"
                        + file.isFile());

            } else if (!file.exists() && oldTimestamp != null) {
                // File may have been deleted, so remove the timestamp
                fileTimestamps.remove(filePath);
                // This branch runs once per deletion, because the timestamp was just removed. If
                // the file reappears, it is reported through onChange with an old timestamp of 0.
                List<IConfigFileChangeListener> listeners = entry.getValue();
                if (listeners != null) {
                    for (int i = 0; i < listeners.size(); i++) {
                        IConfigFileChangeListener listener = listeners.get(i);
                        try {
                            listener.onDelete(filePath);
                        } catch (Throwable e) {
                            logger.error(
                                    "File Listener " + listener.getClass().getName() + " threw exception during onChange",
                                    e);
                        }

                    }
                }
            }
        }
    }

    /**
     * Records a baseline only for a readable regular file; otherwise the map is unchanged.
     */
    static void storeLastModifiedTimestamp(Map<String, Long> fileTimestamps, String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile() && file.canRead()) {
            fileTimestamps.put(filePath, file.lastModified());
        }
    }
}
