package com.fenvetra.ee.util.collections.bounded;

/**
 * A collection whose size a SharedBoundsEnforcer keeps under an upper limit.
 */
public interface IBoundedCollection
{
    /**
     * The size the enforcer checks before each add.
     */
    public int getCurrentSize();

    public SharedBoundsEnforcer getBoundsEnforcer();

    /**
     * A negative bound removes the limit.
     */
    public void setNewUpperBound(int newUpperBound);

    public void setNewPolicy(BoundsPolicy policy);

    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning);
}
