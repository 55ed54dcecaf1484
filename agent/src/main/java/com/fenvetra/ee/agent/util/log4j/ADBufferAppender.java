package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.io.Serializable;
import java.util.Queue;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Appends log messages to a buffer which can thereafter be collected in transfer to other appenders
 */
@Plugin(name = "ADBufferAppender", category = "Core", elementType = "appender", printObject = true)
public class ADBufferAppender extends AbstractAppender {

    public static final String BUFFER_SIZE_PROPERTY = "appdynamics.logger.buffer.size";
    // Appender should be always enabled, since messages get buffered right from start
    private static final IAgentAtomicBoolean bufferEnabled = new AgentAtomicBooleanImpl(true);
    // Initialize buffer with max size of BUFFER_LIMIT (such that it limits growth of appender if content isn't flushed)
    private static final int BUFFER_LIMIT = 2000;
    /**
     * Shared by every appender instance because it is static. The bound caps growth when nobody
     * drains the buffer.
     */
    private static BoundedConcurrentLinkedQueue<LogEvent> buffer = new BoundedConcurrentLinkedQueue<LogEvent>(BUFFER_LIMIT,
            BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED);

    private ADBufferAppender(String name, Filter filter, Layout<? extends Serializable> layout) {
        super(name, filter, layout);
    }

    @PluginFactory
    public static ADBufferAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginElement("Layout") Layout layout,
            @PluginElement("Filters") Filter filter) {

        // Returning null from the plugin factory means log4j creates no appender for this entry.
        if (name == null) {
            LOGGER.error("No name provided for this appender");
            return null;
        }

        if (layout == null) {
            // A missing layout falls back to log4j's default pattern layout.
            layout = PatternLayout.createDefaultLayout();
        }
        return new ADBufferAppender(name, filter, layout);
    }

    @Override
    public void append(LogEvent logEvent) {
        // Once nullifyBuffer has run, events are no longer buffered.
        if (bufferEnabled.get()) {
            buffer.add(logEvent.toImmutable());
        }
    }

    /**
     * Returns the buffer holding the collected log events
     *
     * @return buffer to be flushed
     */
    public static Queue<LogEvent> getBuffer() {
        return buffer;
    }

    /**
     * Disables this appender and clears buffer instance.
     */
    public static void nullifyBuffer() {
        // getAndSet clears the buffer only on the first call that disables it. Later calls leave
        // the queue alone.
        if (bufferEnabled.getAndSet(false)) {
            buffer.clear();
        }
    }

    public static void setBufferLimit(int newLimit) {
        // After the buffer is disabled, limit changes are ignored.
        if (bufferEnabled.get()) {
            buffer.setNewUpperBound(newLimit);
        }
    }
}
