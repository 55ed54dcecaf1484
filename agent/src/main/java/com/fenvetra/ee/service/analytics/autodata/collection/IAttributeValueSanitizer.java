/*
 * Renders one attribute value as a string, guided by its declared class.
 */
package com.fenvetra.ee.service.analytics.autodata.collection;

public interface IAttributeValueSanitizer {
    String getSanitizedAttributeValue(final Object attribute, final Class type);
}
