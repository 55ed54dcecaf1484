package com.fenvetra.ee.agent.appagent.kernel.config.xml;

/**
 * A configuration property value with where it came from and whether it may still be changed; a
 * property marked immutable in app-agent-config.xml keeps its value when the controller sends
 * another.
 */
public class AgentConfigPropertyValue
{
    private String value;
    private AgentConfigOrigin origin;
    private final boolean mutable;

    public AgentConfigPropertyValue(String value, AgentConfigOrigin origin)
    {
        // Values built with two arguments are always mutable.
        this(value, origin, true);
    }

    public AgentConfigPropertyValue(String value, AgentConfigOrigin origin, boolean mutable)
    {
        this.value = value;
        this.origin = origin;
        this.mutable = mutable;
    }

    public String getValue()
    {
        return value;
    }

    public AgentConfigOrigin getOrigin()
    {
        return origin;
    }

    public boolean isMutable()
    {
        return mutable;
    }

    /**
     * Takes the other value and origin, unless this one is immutable.
     */
    public void update(AgentConfigPropertyValue other)
    {
        // A null argument is ignored. Mutability is final, so update never changes it.
        if (other == null || !mutable)
        {
            return;
        }
        this.value = other.value;
        this.origin = other.origin;
    }

    @Override
    public String toString()
    {
        // Example: an immutable value 5 prints as 5, then the origin and ", immutable" inside
        // parentheses.
        return value + " (" + origin + (mutable ? "" : ", immutable") + ")";
    }
}
