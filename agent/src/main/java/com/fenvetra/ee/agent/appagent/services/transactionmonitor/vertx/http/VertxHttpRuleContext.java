/*
 * Rule context for Vert.x HTTP transformation rules that carries one ValidatorConfig, which may be
 * null, and bases its identity on that config alone.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class VertxHttpRuleContext extends ATransformationRuleContext {
    private final ValidatorConfig validatorConfig;

    public VertxHttpRuleContext(ValidatorConfig validatorConfig) {
        this.validatorConfig = validatorConfig;
    }

    public ValidatorConfig getValidatorConfig() {
        return validatorConfig;
    }

    @Override
    protected int _hashCode() {
        // A null config hashes to the fixed value 13, so hashing never dereferences it.
        return this.validatorConfig == null ? 13 : this.validatorConfig.hashCode();
    }

    @Override
    protected boolean _equals(ATransformationRuleContext other) {
        // Casts other to VertxHttpRuleContext and compares only the two validator configs.
        return EqualsUtil.safeCompareObjects(this.validatorConfig, ((VertxHttpRuleContext) other).validatorConfig);
    }
}
