package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Extra data a transformation rule carries to its interceptor (the matched rule, data gatherer
 * configuration, names, ...). Rules compare and hash their contexts, so two rules with the same
 * filter and interceptor are the same rule only when their contexts are equal: equals and
 * hashCode are fixed here and delegate to the subclass's _equals and _hashCode, and _equals is
 * only called with a context of the same class.
 */
public abstract class ATransformationRuleContext {

    /**
     * @param other a non-null context of exactly this context's class
     */
    protected abstract boolean _equals(ATransformationRuleContext other);

    /**
     * Must agree with _equals: contexts that are equal return the same value.
     */
    protected abstract int _hashCode();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps equals symmetric between a
        // context and a subclass of it.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return _equals((ATransformationRuleContext) o);
    }

    @Override
    public int hashCode() {
        // Mixing in the class name makes contexts of different classes with equal _hashCode values
        // hash differently.
        return 31 * getClass().getName().hashCode() + _hashCode();
    }
}
