/*
 * Accepts regular files whose absolute path starts with the prefix. As a side effect of accept, it
 * remembers the accepted file with the newest modification time.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log;

import java.io.File;
import java.io.FileFilter;

public class RollingFileFilter implements FileFilter {


    private final String filePrefix;
    private long lastModifiedTS = Long.MIN_VALUE;
     private File lastModifiedFile = null;


    public RollingFileFilter(String prefix) {
        this.filePrefix = prefix;
    }

    public boolean accept(File file) {
        boolean accept = false;
        if (file.isFile() && file.getAbsolutePath().startsWith(this.filePrefix)) {
            accept = true;
        }

        long fileLastModifiedTS = file.lastModified();
        // With >=, a tie goes to the file seen later. The tracked file is never reset, so it
        // carries over across listings until a file at least as new is accepted.
        if (accept && fileLastModifiedTS >= lastModifiedTS) {
            lastModifiedTS = fileLastModifiedTS;
             lastModifiedFile = file;
        }
        return accept;
    }

    public File getLastModifiedFile() {
        return lastModifiedFile;
    }


}
