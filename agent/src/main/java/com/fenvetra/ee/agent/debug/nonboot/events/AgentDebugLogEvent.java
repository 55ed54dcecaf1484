/*
 * Wraps a log record as a debug event. The level becomes the event type, the message turned into a
 * string becomes the event object, and any throwable is captured as stack trace text.
 */
package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.debug.events.AgentDebugEventBase;
import com.fenvetra.ee.util.exceptionop.ExceptionOperations;

public class AgentDebugLogEvent
  extends AgentDebugEventBase
{
  private static final long serialVersionUID = -861007505884453351L;
  private final String exception;
  
  public AgentDebugLogEvent(String level, Object msg, Throwable t)
  {
    // A null message is stored as the literal text null.
    super(level, msg == null ? "null" : msg.toString());
    if (t != null)
    {
      StringBuilder builder = new StringBuilder();
      // The stack trace is rendered into text at construction, so the event holds only a string
      // rather than the throwable.
      ExceptionOperations.printStackTrace(t, builder);
      this.exception = builder.toString();
    }
    else
    {
      this.exception = null;
    }
  }
  
  public String getException()
  {
    return this.exception;
  }
  
  public String getMessage()
  {
    return (String)getEventObject();
  }
  
  public String getLogLevel()
  {
    return getEventType();
  }
}
