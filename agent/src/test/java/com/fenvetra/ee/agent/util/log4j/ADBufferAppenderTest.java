/*
 * Checks that an appender buffering log4j events keeps each event's own message, even when log4j
 * passes the same mutable event object to several calls.
 */
package com.fenvetra.ee.agent.util.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Queue;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.MutableLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

class ADBufferAppenderTest
{
    @Test
    void bufferedEventsKeepTheirMessagesWhenLog4jReusesTheEvent()
    {
        ADBufferAppender appender = ADBufferAppender.createAppender("buffer", null, null);
        Queue<LogEvent> buffer = ADBufferAppender.getBuffer();
        // The buffer is reached through a static accessor, so it is emptied first to leave only
        // this test's events in it.
        buffer.clear();
        // log4j's garbage-free logging hands every call of a thread the same mutable event
        MutableLogEvent event = new MutableLogEvent();
        event.setMessage(new SimpleMessage("first"));
        appender.append(event);
        event.setMessage(new SimpleMessage("second"));
        appender.append(event);

        // Had the appender stored the event reference itself, both entries would read second;
        // getting first back shows that each append stored its own copy.
        assertEquals("first", buffer.poll().getMessage().getFormattedMessage());
        assertEquals("second", buffer.poll().getMessage().getFormattedMessage());
    }
}
