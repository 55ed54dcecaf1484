/*
 * Drives a FileWatchdog subclass that counts doOnChange calls, calling checkAndConfigure
 * repeatedly on an existing file and on one created later.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A watched file is reloaded only after it changes, not for the contents it had when watching
 * began (the owner reads those itself).
 */
class FileWatchdogTest
{
    @TempDir
    Path dir;

    /**
     * Counts change callbacks instead of reloading anything.
     */
    static final class Counting extends FileWatchdog
    {
        int changes;

        Counting(String filename)
        {
            super(filename);
        }

        @Override
        protected void doOnChange()
        {
            changes++;
        }
    }

    @Test
    void reloadsOnlyAfterTheFileChanges() throws Exception
    {
        File file = dir.resolve("app-agent-config.xml").toFile();
        Files.write(file.toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
        Counting watchdog = new Counting(file.getPath());
        // The first check sees the file as it was when watching began, so it reports no change.
        watchdog.checkAndConfigure();
        assertEquals(0, watchdog.changes, "unchanged since watching began");

        Files.write(file.toPath(), "<b/>".getBytes(StandardCharsets.UTF_8));
        // Moves the modification time forward two seconds, so the rewrite is seen even where the
        // file system keeps coarse timestamps.
        file.setLastModified(file.lastModified() + 2000);
        watchdog.checkAndConfigure();
        // A second check with no further change must not report again.
        watchdog.checkAndConfigure();
        assertEquals(1, watchdog.changes);
    }

    @Test
    void missingFileIsPickedUpWhenCreated() throws Exception
    {
        File file = dir.resolve("later.xml").toFile();
        Counting watchdog = new Counting(file.getPath());
        // A missing file gives no callback on the first check.
        watchdog.checkAndConfigure();
        assertEquals(0, watchdog.changes);
        Files.write(file.toPath(), "<a/>".getBytes(StandardCharsets.UTF_8));
        // Creating the file counts as a change.
        watchdog.checkAndConfigure();
        assertEquals(1, watchdog.changes);
    }
}
