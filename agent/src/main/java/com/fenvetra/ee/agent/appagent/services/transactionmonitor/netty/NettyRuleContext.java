/*
 * Rule context that carries one ValidatorConfig and bases equality and hashing on it alone. Two
 * contexts with matching configs count as the same context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class NettyRuleContext extends ATransformationRuleContext {
    private final ValidatorConfig validatorConfig;

    public NettyRuleContext(ValidatorConfig validatorConfig) {
        this.validatorConfig = validatorConfig;
    }

    @Override
    protected int _hashCode() {

        // A missing config hashes to the fixed value 53, so every context without a config lands
        // in the same bucket.
        return validatorConfig == null ? 53 : validatorConfig.hashCode();
    }

    @Override
    protected boolean _equals(ATransformationRuleContext other) {
        // The cast requires other to be a NettyRuleContext; any other subtype throws
        // ClassCastException.
        return EqualsUtil.safeCompareObjects(this.validatorConfig, ((NettyRuleContext) other).validatorConfig);
    }

    public ValidatorConfig getValidatorConfig() {
        return this.validatorConfig;
    }

}
