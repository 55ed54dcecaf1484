/*
 * Returns the characters in reverse order, so "abc" becomes "cba"; null input throws.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.acnp;

public class ReversedStringPropertyConverter implements IPropertyConverter<String> {
    @Override
    public String fromString(String string) {
        StringBuilder sb = new StringBuilder(string);
        return sb.reverse().toString();
    }


}
