/*
 * Receives each static field value found, along with its class and field name.
 */
package com.fenvetra.ee.agent.util.rule.reflect;

public interface IFieldListener {
    public void setFieldValue(Object fieldValue, String className, String fieldName);
}
