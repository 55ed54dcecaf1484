package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.collections.EqualsUtil;

/**
 * Immutable rule context built from a custom logger definition. Equality covers the definition,
 * the disable flag and the exception parameter index, so changing any of these yields a distinct
 * rule.
 */
public class CustomLoggerMatchRuleContext extends ATransformationRuleContext {

    /**
     * Disable status of this logger.
     */
    private final boolean disable;

    /**
     * Holds the definition of the target method to instrument.
     */
    private final POJOMethodDefinition definition;

    /**
     * The exception is inside parameters, we hold the index of the exception object.
     */
    private final int methodParamExceptionIndex;

    /**
     * Constructs an immutable rule using a configuration object.
     * @param customLoggerDefinition the configuration details for the instrumented method.
     */
    public CustomLoggerMatchRuleContext(CustomLoggerDefinition customLoggerDefinition) {
        this.disable = customLoggerDefinition.isDisable();
        this.definition = customLoggerDefinition.getDefinition();
        this.methodParamExceptionIndex = customLoggerDefinition.getMethodParamExceptionIndex();
    }

    /**
     * Provides the hash code of this context. Equal to the hash code of the definition, or 73 if there is none.
     * @return the integer hash code
     */
    protected int _hashCode() {
        // Hashes only the definition, which stays consistent with _equals because equal contexts
        // always share an equal definition. Contexts differing only in disable or index collide
        // but still compare unequal.
        return definition == null ? 73 : definition.hashCode();
    }

    /**
     * Checks if this object is identical to another.
     * @param o the ATransformationRuleContext object to compare to this
     * @return true if the objects are equal, false otherwise.
     */
    protected boolean _equals(ATransformationRuleContext o) {
        // The cast assumes the caller has already checked that both contexts are of the same
        // class.
        CustomLoggerMatchRuleContext other = (CustomLoggerMatchRuleContext) o;
        // Null-tolerant comparison, so two contexts without a definition can still be equal.
        return EqualsUtil.safeCompareObjects(definition, other.definition)
                && this.disable == other.disable
                && this.methodParamExceptionIndex == other.methodParamExceptionIndex;
    }

    public boolean isDisable() {
        return disable;
    }

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }
}
