package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;

/**
 * Keeps one collection under its upper limit. A collection asks checkCapacity(n) before it takes
 * n new elements:
 * <ul>
 * <li>while size + n stays within the limit the answer is true (and, once, a warning is logged
 * when the size passes 80 % of the limit, if asked for);</li>
 * <li>past the limit the policy decides: SILENT_FAIL gives false; WARN logs once and gives true;
 * EXCEPTION throws a RuntimeException caused by BoundsExceededException; CALL_ACTION tells the
 * custom action and gives false.</li>
 * </ul>
 * A limit below 0 means no limit.
 */
public class SharedBoundsEnforcer
{
    public static final BoundsPolicy DEFAULT_POLICY = BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY;

    /**
     * Static, so one monitor serves all enforcers. Only enforcers made after setBoundsMonitor are
     * registered.
     */
    private static volatile IBoundsMonitor boundsMonitor;

    protected final IBoundedCollection collection;
    /**
     * Volatile so a limit or policy set from another thread applies to the next check.
     */
    protected volatile int upperLimit;
    protected volatile BoundsPolicy policy;
    protected final String serviceName;
    protected final String propertyName;
    protected final ICustomAction customAction;
    protected volatile boolean shouldIssue80PercentWarning;

    /**
     * One-time warning flags, re-armed by setNewLimit.
     */
    private volatile boolean warnedNearLimit;
    private volatile boolean warnedOverLimit;

    public SharedBoundsEnforcer(IBoundedCollection collection, int upperLimit, BoundsPolicy policy, String serviceName,
                                String propertyName, ICustomAction customAction)
    {
        this.collection = collection;
        this.upperLimit = upperLimit;
        // A null policy falls back to the default.
        this.policy = policy != null ? policy : BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY;
        this.serviceName = serviceName;
        this.propertyName = propertyName;
        this.customAction = customAction;
        // Reads the volatile once so the null test and the call use the same monitor.
        IBoundsMonitor monitor = boundsMonitor;
        if (monitor != null)
        {
            try
            {
                // Runs during construction; the owning collection's constructor has not yet
                // finished.
                monitor.registerCollection(this);
            }
            catch (Throwable t)
            {
                // monitoring must never stop a collection from being made
            }
        }
    }

    public static void setBoundsMonitor(IBoundsMonitor monitor)
    {
        boundsMonitor = monitor;
    }

    public static IBoundsMonitor getBoundsMonitor()
    {
        return boundsMonitor;
    }

    /**
     * Whether the collection may take numberToAdd more elements now; see the class comment.
     */
    public boolean checkCapacity(int numberToAdd)
    {
        int limit = getUpperLimit();
        // A negative limit means no bound and no warnings.
        if (limit < 0)
        {
            return true;
        }
        // A null collection counts as size 0, so only numberToAdd is held against the limit.
        int size = collection != null ? collection.getCurrentSize() : 0;
        int newSize = size + numberToAdd;
        if (newSize <= limit)
        {
            // At limit 100, warns once when the new size reaches 80.
            if (shouldIssue80PercentWarning && !warnedNearLimit
                    && newSize >= limit * BoundedCollectionLimits.WARNING_THRESHOLD)
            {
                warnedNearLimit = true;
                logWarning("Bounded collection " + this + " is at " + newSize + " of its limit " + limit);
            }
            return true;
        }
        // Runs for every add past the limit, including under WARN where the element is still
        // taken.
        onOverflow();
        // getPolicyToUse rather than the field, so a subclass can override the policy.
        switch (getPolicyToUse())
        {
            case WARN_IF_BOUND_EXCEEDED:
                if (!warnedOverLimit)
                {
                    warnedOverLimit = true;
                    logWarning("Bounded collection " + this + " has passed its limit " + limit + " (size " + size + ")");
                }
                // Always allows the add; only the first overflow is logged.
                return true;
            case EXCEPTION_IF_BOUND_EXCEEDED:
                // Thrown before anything is added, so the collection is unchanged.
                throw new RuntimeException(new BoundsExceededException(
                        "Bounded collection " + this + " is full: size " + size + ", limit " + limit));
            case CALL_ACTION_IF_BOUND_EXCEEDED:
                if (customAction != null)
                {
                    // The action is told on every refusal, not once. A missing action still
                    // refuses.
                    customAction.aboveCapacity(collection);
                }
                return false;
            // SILENT_FAIL_BOUND_EXCEEDED refuses without logging.
            default:
                return false;
        }
    }

    /**
     * Called each time an element is refused or taken past the limit; subclasses report it.
     */
    protected void onOverflow()
    {
    }

    /**
     * Where the enforcer's warnings go; subclasses send them to the agent log.
     */
    protected void logWarning(String message)
    {
    }

    public IBoundedCollection getCollection()
    {
        return collection;
    }

    public int getUpperLimit()
    {
        return upperLimit;
    }

    public BoundsPolicy getPolicy()
    {
        return policy;
    }

    /**
     * The policy in force; subclasses may let configuration override the one given.
     */
    public BoundsPolicy getPolicyToUse()
    {
        return policy;
    }

    public ICustomAction getCustomAction()
    {
        return customAction;
    }

    public String getBoundsPropertyName()
    {
        return propertyName;
    }

    public String getBoundsServiceName()
    {
        return serviceName;
    }

    /**
     * Re-arms both warnings. Elements already past a lower limit stay; only later adds are
     * checked.
     */
    public void setNewLimit(int newLimit)
    {
        this.upperLimit = newLimit;
        this.warnedNearLimit = false;
        this.warnedOverLimit = false;
    }

    public void setNewPolicy(BoundsPolicy newPolicy)
    {
        // A null policy is ignored here, unlike the constructor, which falls back to the default.
        if (newPolicy != null)
        {
            this.policy = newPolicy;
        }
    }

    public void setShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning)
    {
        this.shouldIssue80PercentWarning = shouldIssue80PercentWarning;
    }

    public boolean isShouldIssue80PercentWarning()
    {
        return shouldIssue80PercentWarning;
    }

    /**
     * Shows the configured policy, not getPolicyToUse.
     */
    public String toString()
    {
        return (collection != null ? collection.getClass().getName() : "<none>")
                + (serviceName != null ? " service=" + serviceName : "")
                + (propertyName != null ? " property=" + propertyName : "")
                + " limit=" + upperLimit + " policy=" + policy;
    }
}
