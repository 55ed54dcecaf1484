/*
 * Extends SharedBoundsEnforcer with agent hooks. Limit and policy lookups first read a static
 * snapshot of node properties, overflows go to the process-wide BoundsOverFlowHandlerDelegate, and
 * warnings go to the agent logger. All enforcers share the snapshot, and updateNodeProperties
 * replaces it as a whole, so every enforcer uses the new one on its next lookup. Enforcers are
 * made through the nested Builder, which sets the 80 percent warning flag after construction.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.bounded.BoundedCollectionLimits;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.collections.bounded.IBoundedCollection;
import com.fenvetra.ee.util.collections.bounded.SharedBoundsEnforcer;
import com.fenvetra.ee.util.collections.bounded.safety.ICustomAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent's bounds enforcer: logs its warnings to the agent log, reports overflows to the
 * BoundsOverFlowHandlerDelegate, and lets node properties override its limit and policy. An
 * enforcer with an override property name P takes its limit from node property P (an integer)
 * and its policy from node property "P-policy" when those are set.
 */
public class BoundsEnforcer extends SharedBoundsEnforcer
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.util.boundedcollections.BoundsEnforcer");

    /**
     * Volatile and replaced rather than changed in place, so a reader sees either the old snapshot
     * or the new one, never a mix. It is empty until the first update.
     */
    private static volatile Map<String, String> nodeProperties = Collections.emptyMap();

    public static final String POLICY_PROPERTY_SUFFIX = "-policy";

    private final String overridePropertyName;

    protected BoundsEnforcer(IBoundedCollection collection, int upperLimit, BoundsPolicy policy, String serviceName,
                             String propertyName, String overridePropertyName, ICustomAction customAction)
    {
        // When no separate property name is given, the override property name is also passed to
        // the superclass as its property name.
        super(collection, upperLimit, policy, serviceName, propertyName != null ? propertyName : overridePropertyName, customAction);
        this.overridePropertyName = overridePropertyName;
    }

    /**
     * Takes the node properties from the controller; later limit and policy lookups use them.
     */
    public static void updateNodeProperties(Map<String, String> properties)
    {
        // The map is copied and wrapped as unmodifiable, so later changes to the caller's map do
        // not reach the enforcers. A null map removes all overrides.
        nodeProperties = properties == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(properties));
    }

    public String getOverridePropertyName()
    {
        return overridePropertyName;
    }

    @Override
    public int getUpperLimit()
    {
        // Example: with override name P and node property P set to " 500 ", trimming gives a limit
        // of 500. A value such as "abc", or no property at all, falls back to the limit set in
        // code.
        if (overridePropertyName != null)
        {
            String value = nodeProperties.get(overridePropertyName);
            if (value != null)
            {
                try
                {
                    return Integer.parseInt(value.trim());
                }
                catch (NumberFormatException e)
                {
                    // keep the limit given in code
                }
            }
        }
        return super.getUpperLimit();
    }

    @Override
    public BoundsPolicy getPolicyToUse()
    {
        if (overridePropertyName != null)
        {
            // Example: with override name P, the policy is read from property "P-policy", and
            // BoundsPolicy.fromString receives the policy set in code as its second argument.
            String value = nodeProperties.get(overridePropertyName + POLICY_PROPERTY_SUFFIX);
            if (value != null)
            {
                return BoundsPolicy.fromString(value, getPolicy());
            }
        }
        return getPolicy();
    }

    @Override
    protected void onOverflow()
    {
        // Goes through the singleton delegate, which reports nothing until a handler has been set
        // and swallows any error the handler throws.
        BoundsOverFlowHandlerDelegate.getInstance().onCollectionOverFlow(this);
    }

    @Override
    protected void logWarning(String message)
    {
        logger.warn(message);
    }

    /**
     * Builds an enforcer; withCollection and withUpperLimit are needed, the rest is optional.
     */
    public static class Builder
    {
        private IBoundedCollection collection;
        /**
         * Stays -1 unless withUpperLimit is called.
         */
        private int upperLimit = -1;
        /**
         * Because withPolicy ignores null, this default stays when a null policy is passed.
         */
        private BoundsPolicy policy = BoundedCollectionLimits.DEFAULT_BOUNDS_POLICY;
        private String serviceName;
        private String propertyName;
        private String overridePropertyName;
        private ICustomAction customAction;
        private boolean shouldIssue80PercentWarning;

        public Builder withCollection(IBoundedCollection collection)
        {
            this.collection = collection;
            return this;
        }

        public Builder withUpperLimit(int upperLimit)
        {
            this.upperLimit = upperLimit;
            return this;
        }

        public Builder withPolicy(BoundsPolicy policy)
        {
            if (policy != null)
            {
                this.policy = policy;
            }
            return this;
        }

        public Builder withServiceName(String serviceName)
        {
            this.serviceName = serviceName;
            return this;
        }

        public Builder withPropertyName(String propertyName)
        {
            this.propertyName = propertyName;
            return this;
        }

        public Builder withOverridePropertyName(String overridePropertyName)
        {
            this.overridePropertyName = overridePropertyName;
            return this;
        }

        public Builder withCustomAction(ICustomAction customAction)
        {
            this.customAction = customAction;
            return this;
        }

        public Builder withShouldIssue80PercentWarning(boolean shouldIssue80PercentWarning)
        {
            this.shouldIssue80PercentWarning = shouldIssue80PercentWarning;
            return this;
        }

        public BoundsEnforcer build()
        {
            BoundsEnforcer enforcer = new BoundsEnforcer(collection, upperLimit, policy, serviceName, propertyName,
                    overridePropertyName, customAction);
            // Set after construction because the constructor takes no such parameter. It is false
            // unless withShouldIssue80PercentWarning was called with true.
            enforcer.setShouldIssue80PercentWarning(shouldIssue80PercentWarning);
            return enforcer;
        }
    }
}
