/*
 * Per-rule context attached to a BCI match rule for a custom memory structure. It carries the
 * identifying-name transformer, a description, the configuration id and the get-from/set-to cache
 * method definitions copied out of the CustomCacheConfiguration. Interceptors and the rule engine
 * read these back, and the engine compares contexts through _equals/_hashCode.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class MemoryMonitorRuleContext extends ATransformationRuleContext {

    private final ObjectDataTransformer transformer;
    private final String description;
    private final Long configId;
    private final POJOMethodDefinition[] getFromCacheMethods;
    private final POJOMethodDefinition[] setToCacheMethods;

    public MemoryMonitorRuleContext(final ObjectDataTransformer identifyingName, final String desc, final Long configId,
                                    final CustomCacheConfiguration customCacheConfig) {
        transformer = identifyingName;
        description = desc;
        this.configId = configId;
        // customCacheConfig must be non-null; only the two method arrays are kept, not the
        // configuration object itself.
        this.getFromCacheMethods = customCacheConfig.getGetFromCacheMethods();
        this.setToCacheMethods   = customCacheConfig.getSetToCacheMethods();
    }

    @Override
    protected int _hashCode() {
        // Only transformer and configId feed the hash. For example, a null transformer with
        // configId 5 gives 79 * 19 + 5 = 1506. Because equals also checks both fields, equal
        // contexts always hash equally.
        int hash = transformer == null ? 79 : transformer.hashCode();
        if (configId != null) {
            hash = hash * 19 + configId.hashCode();
        }
        return hash;
    }

    @Override
    protected boolean _equals(ATransformationRuleContext o) {
        // The cast assumes o is a MemoryMonitorRuleContext; any other subtype reaching here would
        // throw ClassCastException.
        final MemoryMonitorRuleContext that = (MemoryMonitorRuleContext) o;
        return EqualsUtil.safeCompareObjects(transformer, that.transformer)
                && EqualsUtil.safeCompareStrings(description, that.description)
                && EqualsUtil.safeCompareObjects(configId, that.configId)
                && EqualsUtil.safeCompareObjects(getFromCacheMethods, that.getFromCacheMethods)
                && EqualsUtil.safeCompareObjects(setToCacheMethods, that.setToCacheMethods)
                ;
    }

    public POJOMethodDefinition[] getGetFromCacheMethods() {
        return getFromCacheMethods;
    }

    public POJOMethodDefinition[] getSetToCacheMethods() {
        return setToCacheMethods;
    }

    public ObjectDataTransformer getTransformer() {
        return transformer;
    }

    public String getDescription() {
        return description;
    }

    public Long getConfigurationId() {
        return configId;
    }
}
