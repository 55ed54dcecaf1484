package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The background loop of one sink: takes up to sendBatchMax messages from the sink's queue, has the
 * sink write them, and ends when it meets the stop marker in the queue or its thread is interrupted.
 * A batch that still fails after the sink's own retries is dropped and its buffers go back to the pool.
 */
public class SinkWriterTask implements IAgentRunnable {

    private static final IADLogger LOGGER = ADLoggerFactory.getLogger("com.fenvetra.ee.service.analytics.writer.SinkWriterTask");

    private final Sink sink;
    private final int sendBatchMax;
    /**
     * Plain long, touched only inside writeBatch on the thread running this task.
     */
    private long numDroppedBatches;

    public SinkWriterTask(Sink sink, int sendBatchMax) {
        if (sendBatchMax < 1) {
            throw new IllegalArgumentException("Invalid value [" + sendBatchMax + "] for sendBatchMax, the value must be greater than or equal to 1");
        }
        this.sink = sink;
        this.sendBatchMax = sendBatchMax;
    }

    public Sink getSink() {
        return sink;
    }

    @Override
    public void run() {
        // One list is reused for every batch. writeBatch and releaseAll always leave it empty
        // before the next take.
        final List<ByteBuffer[]> inputs = new ArrayList<ByteBuffer[]>(sendBatchMax);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Nothing was taken, so the loop re-checks the interrupt flag and takes again.
                if (sink.takeInputs(inputs, sendBatchMax) == 0) {
                    continue;
                }
                if (writeBatch(inputs) == Sink.FLAG_STOP_PROCESSING) {
                    LOGGER.info("Sink writer task received the stop signal");
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restore the flag so the owner of the thread can still see the interrupt.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            LOGGER.warn("Sink writer task stopped after an error while taking inputs", e);
        } finally {
            // Hands back buffers still held when the loop leaves through an exception.
            releaseAll(inputs);
        }
    }

    /**
     * Writes one batch. The stop marker is taken out first, so the messages queued before it are
     * still written; a batch that held it returns {@link Sink#FLAG_STOP_PROCESSING}.
     *
     * @return the number of messages the sink reported, or {@link Sink#FLAG_STOP_PROCESSING}
     */
    long writeBatch(List<ByteBuffer[]> inputs) {
        final ByteBuffer[] poison = sink.getPoisonInput();
        boolean stop = false;
        // Walking backwards lets remove(i) drop an entry without shifting entries not yet visited.
        // The marker is found by identity and every copy is removed.
        for (int i = inputs.size() - 1; i >= 0; i--) {
            if (inputs.get(i) == poison) {
                inputs.remove(i);
                stop = true;
            }
        }

        long written = 0;
        // A batch that held only the marker writes nothing and goes straight to the stop result.
        if (!inputs.isEmpty()) {
            try {
                written = sink.writeToOutput(inputs);
            } catch (IOException e) {
                numDroppedBatches++;
                LOGGER.error("Dropping [" + inputs.size() + "] messages after all send attempts failed; batches dropped so far [" + numDroppedBatches + "]: " + e.getMessage());
            } catch (RuntimeException e) {
                numDroppedBatches++;
                LOGGER.error("Dropping [" + inputs.size() + "] messages after an unexpected error", e);
            } finally {
                // Whatever the sink did not hand back to the pool itself goes back here.
                releaseAll(inputs);
            }
        }
        // Reads as (stop || written == FLAG) ? FLAG : written, so a stop reported by the sink
        // itself also ends the loop.
        return stop || written == Sink.FLAG_STOP_PROCESSING ? Sink.FLAG_STOP_PROCESSING : written;
    }

    private void releaseAll(List<ByteBuffer[]> inputs) {
        final ByteBuffer[] poison = sink.getPoisonInput();
        for (int i = 0, size = inputs.size(); i < size; i++) {
            ByteBuffer[] message = inputs.get(i);
            // Null slots are skipped, and the stop marker is never put into the pool.
            if (message != null && message != poison) {
                sink.pool.resetAndReturn(message);
            }
        }
        inputs.clear();
    }
}
