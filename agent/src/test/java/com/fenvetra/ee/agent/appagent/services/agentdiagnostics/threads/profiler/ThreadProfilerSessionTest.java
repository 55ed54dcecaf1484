/*
 * Counts this process's open file descriptors under a directory to check that a profiler session
 * closes its per-thread log files. It does so both when the session is reset to a new directory
 * and when it is uninitialized. Opening is awaited by polling before each check, and so is closing
 * after setInitialized(false).
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads.profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The per-thread log files of a profiler session once the session is restarted or stopped
 * (Linux: open files are read from /proc/self/fd).
 */
class ThreadProfilerSessionTest {

    /**
     * Counts entries of the process descriptor directory whose link target lies under the given
     * directory.
     */
    private static long openFilesUnder(Path dir) throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(dir);
                } catch (IOException e) {
                    // A descriptor closed between listing and reading, or one that is not a link,
                    // is simply not counted.
                    return false;
                }
            }).count();
        }
    }

    private static long openFilesAfterWaiting(Path dir, boolean untilSomeOpen) throws Exception {
        // Polls at most 100 times, 50 ms apart (about five seconds), until some files are open or
        // none are, as asked. It returns the last count either way.
        for (int i = 0; i < 100 && (openFilesUnder(dir) > 0) != untilSomeOpen; i++) {
            Thread.sleep(50);
        }
        return openFilesUnder(dir);
    }

    @Test
    void restartingASessionClosesTheEarlierLogFiles(@TempDir Path logs) throws Exception {
        Path first = logs.resolve("first");
        Path second = logs.resolve("second");
        first.toFile().mkdir();
        second.toFile().mkdir();
        ThreadProfilerSession session = new ThreadProfilerSession();
        session.setInitialized(true);
        try {
            // Resetting an initialized session to a directory opens log files under it.
            session.reset(first.toString());
            assertTrue(openFilesAfterWaiting(first, true) > 0);

            session.reset(second.toString());
            // Checked without waiting, so the earlier files must already be closed when reset
            // returns.
            assertEquals(0, openFilesUnder(first));
        } finally {
            session.setInitialized(false);
        }
    }

    @Test
    void stoppingASessionClosesItsLogFiles(@TempDir Path logs) throws Exception {
        ThreadProfilerSession session = new ThreadProfilerSession();
        session.setInitialized(true);
        try {
            session.reset(logs.toString());
            assertTrue(openFilesAfterWaiting(logs, true) > 0);
        } finally {
            session.setInitialized(false);
        }
        // Closing after setInitialized(false) is awaited by polling until no file under the
        // directory is open.
        assertEquals(0, openFilesAfterWaiting(logs, false));
    }
}
