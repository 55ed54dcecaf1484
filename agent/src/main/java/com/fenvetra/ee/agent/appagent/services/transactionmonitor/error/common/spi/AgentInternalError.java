/*
 * Error object built from a message string. The message is the cause used for equality, the unique
 * key string and the event detail. The display name, summary, event summary and event-detail key
 * all return "Agent Internal: " followed by the message. A shared constant instance covers the
 * reflection utility case.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi;

public class AgentInternalError extends AErrorObject
{
    public static final String AGENT_INTERNAL_ERROR_MESSAGE_PREFIX = "com.fenvetra.ReflectionError";
    public static final AgentInternalError REFLECTION_UTIL_ERROR = new AgentInternalError(AGENT_INTERNAL_ERROR_MESSAGE_PREFIX);

    private String message;
    private String displayName;
    private ErrorKey errorKey;

    public AgentInternalError(String msg)
    {
        // A null msg is rejected by the superclass constructor before any field is set.
        super(msg);
        message = msg;
        // Example: msg "x" yields the display name "Agent Internal: x".
        displayName = "Agent Internal: " + this.message;
        errorKey = new AgentInteralErrorKey(msg);
    }

    public ErrorType getType()
    {
        return ErrorType.AGENT_INTERNAL_ERROR;
    }

    public boolean matchName(String name)
    {
        return this.message.equals(name);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getSummary()
    {
        return displayName;
    }

    public ErrorKey getErrorKey()
    {
        return errorKey;
    }

    public String getUniqueKeyString()
    {
        return message;
    }

    public String getEventSummary()
    {
        return displayName;
    }

    public String getKeyForEventDetail()
    {
        return displayName;
    }

    public String getEventDetail()
    {
        return message;
    }

    private class AgentInteralErrorKey implements ErrorKey
    {
        private String message;

        public AgentInteralErrorKey(String message)
        {
            this.message = message;
        }

        @Override
        public int hashCode()
        {
            return message.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            // Keys compare by message, so keys built by different AgentInternalError instances
            // with the same message are equal and hash alike.
            if (obj == null || getClass() != obj.getClass())
            {
                return false;
            }

            return this.message.equals(((AgentInteralErrorKey)obj).message);
        }
    }
}
