package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

/**
 * Converts the text of a node property to the type of the setter receiving it.
 */
public interface IPropertyConverter<T>
{
    /**
     * Called with the property's raw text; returns the value passed to the setter.
     */
    T fromString(String string);
}
