/*
 * Runs a SinkWriterTask on its own thread, draining a queue into an HttpSink that posts to a local
 * server. The queue ends with the stop marker. Before each test, system properties point the sink
 * at the server and allow two send attempts one millisecond apart; they are cleared afterwards.
 * The pool stub counts the buffer arrays handed back, so a test can check the posted bodies, the
 * sent and error counters, and that every buffer was returned.
 */
package com.fenvetra.ee.service.analytics.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.service.analytics.common.Pool;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SinkWriterTaskTest {

    /**
     * The same empty array is given to the sink and enqueued last, so the task sees the marker it
     * was told to stop at.
     */
    private static final ByteBuffer[] POISON = new ByteBuffer[0];

    private HttpServer server;
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private volatile int status = 200;
    private final AtomicInteger returned = new AtomicInteger();
    /**
     * Each returned buffer array only bumps the counter.
     */
    private final Pool<ByteBuffer[]> pool = item -> returned.incrementAndGet();

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v1/sinks/bt", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Set before each test builds its SinkParameters, so the sink picks up this URL and the
        // retry settings.
        System.setProperty(SinkParameters.PROP_SERVER_URL_HTTP, "http://localhost:" + server.getAddress().getPort() + "/v1/sinks/bt");
        System.setProperty(SinkParameters.PROP_SEND_ATTEMPT_MAX, "2");
        System.setProperty(SinkParameters.PROP_SEND_ATTEMPT_PAUSE_MILLIS, "1");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.clearProperty(SinkParameters.PROP_SERVER_URL_HTTP);
        System.clearProperty(SinkParameters.PROP_SEND_ATTEMPT_MAX);
        System.clearProperty(SinkParameters.PROP_SEND_ATTEMPT_PAUSE_MILLIS);
    }

    @Test
    void postsQueuedRecordsAsOneJsonArrayAndStopsAtTheMarker() throws Exception {
        BlockingQueue<ByteBuffer[]> queue = queueOf("{\"a\":1}", "{\"b\":2}");
        HttpSink sink = new HttpSink(50, queue, POISON, pool, SinkParameters.Builder.start().end());

        // Blocks until the task stops at the marker or the join times out.
        run(new SinkWriterTask(sink, 10));

        // the entity writes the batch from its end, so the later record comes first
        assertEquals(List.of("[{\"b\":2}, {\"a\":1}]"), bodies);
        // Both records count as sent and both single-buffer arrays are returned.
        assertEquals(2, sink.getNumSentMessages());
        assertEquals(0, sink.getNumSendErrors());
        assertEquals(2, returned.get());
    }

    @Test
    void batchRefusedOnEveryAttemptIsDroppedAndItsBuffersReturned() throws Exception {
        // Every attempt is refused with 500.
        status = 500;
        HttpSink sink = new HttpSink(50, queueOf("{\"a\":1}"), POISON, pool, SinkParameters.Builder.start().end());

        run(new SinkWriterTask(sink, 10));

        // Two posts match the two allowed attempts; each counts as a send error. The one buffer
        // array is still returned once after the batch is dropped.
        assertEquals(2, bodies.size());
        assertEquals(2, sink.getNumSendErrors());
        assertEquals(0, sink.getNumSentMessages());
        assertEquals(1, returned.get());
    }

    /**
     * Each record becomes a one-element array of its UTF-8 bytes, followed by the marker; a
     * capacity of ten leaves room for both tests.
     */
    private static BlockingQueue<ByteBuffer[]> queueOf(String... records) {
        BlockingQueue<ByteBuffer[]> queue = new ArrayBlockingQueue<>(10);
        for (String record : records) {
            queue.add(new ByteBuffer[]{ByteBuffer.wrap(record.getBytes(StandardCharsets.UTF_8))});
        }
        queue.add(POISON);
        return queue;
    }

    private static void run(SinkWriterTask task) throws InterruptedException {
        Thread thread = new Thread(task);
        thread.start();
        // The bounded join makes a task that never stops fail the test instead of hanging it.
        thread.join(10_000);
        assertEquals(false, thread.isAlive(), "the task should end at the stop marker");
    }
}
