package com.fenvetra.ee.agent.commonservices;

/**
 * Told when a named agent property gets a new value.
 */
public interface IPropertyChangeListener {

    /**
     * MetricGenerationService reads any value but "false", including null, as on.
     */
    void propertyChanged(String propertyName, String newPropertyValue);
}
