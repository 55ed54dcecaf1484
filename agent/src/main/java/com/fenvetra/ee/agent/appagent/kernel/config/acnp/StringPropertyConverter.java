/*
 * Returns the value with leading and trailing whitespace removed; null input throws.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

public class StringPropertyConverter implements IPropertyConverter<String> {
    @Override
    public String fromString(String string) {
        return string.trim();
    }


}
