/*
 * Checks that a rolling-log tail source given a relative base path, such as a GC log option,
 * resolves to the rolled file on disk.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RollingLogTailSourceInfoTest
{
    @Test
    void relativePathWithADirectoryFindsTheRolledFile(@TempDir Path dir) throws Exception
    {
        File rolled = Files.createFile(dir.resolve("gc.log.0")).toFile();
        // e.g. -Xloggc:logs/gc.log, relative to the working directory
        String relative = Paths.get("").toAbsolutePath().relativize(dir.resolve("gc.log")).toString();

        RollingLogTailSourceInfo info = new RollingLogTailSourceInfo(relative);

        // Comparing canonical paths on both sides lets a relative result match the absolute temp
        // path.
        assertEquals(rolled.getCanonicalPath(), new File(info.getSourceFilePath()).getCanonicalPath());
    }
}
