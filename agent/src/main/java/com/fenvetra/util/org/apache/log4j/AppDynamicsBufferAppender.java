package com.fenvetra.util.org.apache.log4j;

import com.fenvetra.util.org.apache.log4j.spi.LoggingEvent;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the agent's log events in memory while the agent cannot write its log yet (the node name,
 * and so the log directory, is not known). The last one made is reachable as _self; once logging
 * is set up the agent replays the buffer into the real loggers, or calls flush to print it. At
 * most the buffer limit of events is kept (the oldest are dropped).
 */
public class AppDynamicsBufferAppender extends AppenderSkeleton
{
    public static final int DEFAULT_BUFFER_LIMIT = 5000;

    public static volatile AppDynamicsBufferAppender _self;

    private static volatile int bufferLimit = DEFAULT_BUFFER_LIMIT;

    public final List<LoggingEvent> buffer = Collections.synchronizedList(new ArrayList<LoggingEvent>());

    public AppDynamicsBufferAppender()
    {
        // Each new instance replaces _self, so flush only drains the appender made last.
        _self = this;
    }

    public static void setBufferLimit(int limit)
    {
        // A lower limit trims the buffer on the next append, not at once.
        bufferLimit = limit;
    }

    @Override
    protected void append(LoggingEvent event)
    {
        // keep the message text now: the objects it names may change before the replay
        event.getRenderedMessage();
        // The throwable's trace is rendered now as well, so the event can still be printed after
        // replay.
        event.getThrowableStrRep();
        // Locks the list itself so the add and the trim are one step. It is the same lock the
        // synchronized list and flush use.
        synchronized (buffer)
        {
            buffer.add(event);
            while (buffer.size() > bufferLimit)
            {
                buffer.remove(0);
            }
        }
    }

    public void close()
    {
        // Only marks the appender closed; the buffer is kept so it can still be replayed.
        closed = true;
    }

    public boolean requiresLayout()
    {
        // No layout is needed: events are stored as they are, and flush formats them itself.
        return false;
    }

    /**
     * Prints the buffered events to the console's error stream and empties the buffer, for when
     * they cannot be replayed into a logger.
     */
    public static void flush()
    {
        flush(System.err);
    }

    static void flush(PrintStream out)
    {
        AppDynamicsBufferAppender self = _self;
        if (self == null)
        {
            return;
        }
        // Iterating a synchronized list requires holding its lock by hand.
        synchronized (self.buffer)
        {
            for (LoggingEvent e : self.buffer)
            {
                out.println(e.getLevel() + " [" + e.getThreadName() + "] " + e.getLoggerName() + " - " + e.getRenderedMessage());
                String[] trace = e.getThrowableStrRep();
                if (trace != null)
                {
                    for (String line : trace)
                    {
                        out.println(line);
                    }
                }
            }
            // Clearing happens under the same lock, so events appended meanwhile wait and are
            // kept.
            self.buffer.clear();
        }
    }
}
