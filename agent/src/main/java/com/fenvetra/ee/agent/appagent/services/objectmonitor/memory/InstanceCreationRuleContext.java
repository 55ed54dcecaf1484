/*
 * Transformation rule context whose equality and hash depend only on the configuration id it was
 * built with.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class InstanceCreationRuleContext extends ATransformationRuleContext
{
    private final Long configId;

    public InstanceCreationRuleContext(Long configId)
    {
        this.configId = configId;
    }

    protected int _hashCode()
    {
        // A null id hashes to the fixed value 3.
        return configId == null ? 3 : configId.hashCode();
    }

    protected boolean _equals(ATransformationRuleContext other)
    {
        // The cast throws ClassCastException if other is a different context type.
        return EqualsUtil.safeCompareObjects(configId, ((InstanceCreationRuleContext)other).configId);
    }

    public Long getConfigurationId()
    {
        return configId;
    }
}
