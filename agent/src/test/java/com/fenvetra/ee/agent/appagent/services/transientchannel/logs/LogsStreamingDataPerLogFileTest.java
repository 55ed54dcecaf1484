/*
 * Checks that LogsStreamingDataPerLogFile keeps tailing a log after it is replaced by a shorter
 * file of the same name. Each run reads the file, and getResultForFile hands over what was read.
 * The test drains the first result, rewrites the file, runs again and expects only the new line.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogsStreamingDataPerLogFileTest {

    @Test
    void linesWrittenAfterTheLogIsRotatedAreTailed(@TempDir Path dir) throws Exception {
        File log = dir.resolve("app.log").toFile();
        Files.write(log.toPath(), Arrays.asList("first line of the old log", "second line of the old log"));
        IAgentScheduledExecutorService scheduler = (IAgentScheduledExecutorService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAgentScheduledExecutorService.class}, (proxy, method, args) -> null);
        LogsStreamingDataPerLogFile tail = new LogsStreamingDataPerLogFile(log.getPath(), null, scheduler);
        tail.run();
        // Draining the first result here means the second result holds only what was read after
        // the rewrite.
        tail.getResultForFile();

        // the log is rotated: a new, shorter file takes its name
        Files.write(log.toPath(), Arrays.asList("new"));
        tail.run();

        List<String> lines = Arrays.asList(tail.getResultForFile().getLogData());
        // The new file is shorter than the part of the old file already read, so the tail must
        // start again from the beginning to see this line.
        assertEquals(Arrays.asList("new"), lines);
    }
}
