/*
 * Maps "true" in any letter case to true, and every other string, null included, to false.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

public class BooleanPropertyConverter implements IPropertyConverter<Boolean> {
    @Override
    public Boolean fromString(String string) {
        return Boolean.parseBoolean(string);
    }


}
