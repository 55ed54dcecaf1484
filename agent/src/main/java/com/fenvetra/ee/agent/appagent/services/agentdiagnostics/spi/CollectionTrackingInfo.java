package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

/**
 * Describes one agent map registered with the diagnostics service: its description, whether its
 * contents may be printed in the summary, and whether it is a stateless cache that may be cleared.
 * Instances are compared by identity.
 */
public class CollectionTrackingInfo
{
    private final String description;

    private final boolean printable;

    private final boolean stateless;

    /**
     * stateless defaults to false, so the map is not treated as clearable unless a caller asks for
     * that.
     */
    public CollectionTrackingInfo(String description, boolean printable)
    {
        this(description, printable, false);
    }

    public CollectionTrackingInfo(String description, boolean printable, boolean stateless)
    {
        this.description = description;
        this.printable = printable;
        this.stateless = stateless;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isPrintable()
    {
        return printable;
    }

    public boolean isStateless()
    {
        return stateless;
    }

    @Override
    public String toString()
    {
        // Only the description appears in logs and summaries. The flags are not shown.
        return description;
    }
}
