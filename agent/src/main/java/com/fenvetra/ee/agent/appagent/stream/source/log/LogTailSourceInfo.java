/*
 * Fixed-path file source: both path getters return the path given to the constructor, unchanged,
 * so LogTail reopens the same file on every poll.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log;

import com.fenvetra.ee.agent.appagent.stream.source.FileSourceInfo;

import java.nio.charset.Charset;

public class LogTailSourceInfo implements FileSourceInfo {

    private final String filepath;
    private final Charset charset = Charset.forName("US-ASCII");

    public String getSourceFilePath() {
        return filepath;
    }

    public LogTailSourceInfo(String filepath) {
        this.filepath = filepath;
    }

    public String getCurrentFilePathForSource(){
        return filepath  ;
    }

    @Override
    public String toString() {
        return "LogTailSourceInfo{" +
                "filepath='" + filepath + '\'' +
                ", charset=" + charset +
                '}';
    }
}
