package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.regex.Pattern;

/**
 * One sensitive-message filter for one message type: errors of that type whose detail or summary
 * matches the string match have the parts matching the redaction regex masked (the whole message
 * when the regex is missing, kept as an empty pattern).
 */
public class SensitiveMessageConfig
{
    private final ErrorType messageType;
    private final StringMatch stringMatchForMessageFilter;
    private final Pattern redactionRegex;

    public SensitiveMessageConfig(ErrorType messageType, StringMatch stringMatchForMessageFilter, String redactionRegex)
    {
        this.messageType = messageType;
        this.stringMatchForMessageFilter = stringMatchForMessageFilter;
        // A null regex becomes the empty pattern, so redactionRegex is never null and equals and
        // hashCode can call pattern() without a check.
        this.redactionRegex = Pattern.compile(redactionRegex == null ? "" : redactionRegex);
    }

    public ErrorType getMessageType()
    {
        return messageType;
    }

    public StringMatch getStringMatchForMessageFilter()
    {
        return stringMatchForMessageFilter;
    }

    /** The compiled redaction regex; an empty pattern means "mask the whole message". */
    public Pattern getRedactionRegex()
    {
        return redactionRegex;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof SensitiveMessageConfig))
        {
            return false;
        }
        SensitiveMessageConfig other = (SensitiveMessageConfig) o;
        // Pattern has no value equality, so two configs compare equal by their regex source text.
        return messageType == other.messageType
                && (stringMatchForMessageFilter == null ? other.stringMatchForMessageFilter == null
                : stringMatchForMessageFilter.equals(other.stringMatchForMessageFilter))
                && redactionRegex.pattern().equals(other.redactionRegex.pattern());
    }

    @Override
    public int hashCode()
    {
        // Built from the same three fields as equals. The message filter sets rely on the two
        // agreeing to keep out duplicates.
        int h = messageType == null ? 0 : messageType.hashCode();
        h = 31 * h + (stringMatchForMessageFilter == null ? 0 : stringMatchForMessageFilter.hashCode());
        return 31 * h + redactionRegex.pattern().hashCode();
    }

    @Override
    public String toString()
    {
        return "SensitiveMessageConfig{type=" + messageType + ", match=" + stringMatchForMessageFilter + ", redaction="
                + redactionRegex.pattern() + "}";
    }
}
