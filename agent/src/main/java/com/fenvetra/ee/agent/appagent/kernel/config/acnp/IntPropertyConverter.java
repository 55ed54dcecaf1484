/*
 * Parses a decimal int; malformed, out-of-range or null input throws NumberFormatException.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

public class IntPropertyConverter implements IPropertyConverter<Integer> {
    @Override
    public Integer fromString(String string) {
        return Integer.parseInt(string);
    }


}
