/*
 * Checks that a LogTail whose last poll found nothing new still picks up a log that was renamed
 * away and replaced. The tail starts on a one-line log, and one LogTailer run finds no new data.
 * The log is then moved to app.log.1 and a fresh app.log with one line is written. The next run
 * must pass just that line to the listener.
 */
package com.fenvetra.ee.agent.appagent.stream.source.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTailTest
{
    @Test
    void pollAfterAnIdlePollReadsTheRotatedFile(@TempDir Path dir) throws Exception
    {
        String nl = System.getProperty("line.separator");
        File log = dir.resolve("app.log").toFile();
        Files.write(log.toPath(), ("an older line of the log" + nl).getBytes(StandardCharsets.US_ASCII));
        List<String> lines = new ArrayList<String>();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // polled by hand below; the scheduled poll is an hour away
            LogTail tail = new LogTail("t", new LogTailSourceInfo(log.getPath()), line -> lines.add(line), executor, 3600000L);
            assertTrue(tail.start());
            tail.new LogTailer().run(); // nothing new
            assertTrue(log.renameTo(dir.resolve("app.log.1").toFile()));
            Files.write(log.toPath(), ("new" + nl).getBytes(StandardCharsets.US_ASCII));
            tail.new LogTailer().run();
            // The older line is never delivered; only the line of the new file arrives.
            assertEquals(1, lines.size());
            assertEquals("new", lines.get(0));
            tail.stop();
        } finally {
            // Shutting the executor down in finally ends its thread even when an assertion fails
            // first.
            executor.shutdownNow();
        }
    }
}
