/*
 * Masks an attribute value so only its shape survives. Upper-case letters become A, lower-case
 * letters a and digits 0; whitespace and designated special characters stay, and anything else
 * becomes #. Output is cut at the configured maximum length. Example: "Ab-12 x!" becomes "Aa-00
 * a#". Booleans map to one fixed string and null maps to "null".
 */
package com.fenvetra.ee.service.analytics.autodata.collection;

import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionConfiguration;

public class SimpleAttributeValueSanitizer implements IAttributeValueSanitizer {
    protected static final char UPPER_CASE_CHARACTER = 'A';
    protected static final char LOWER_CASE_CHARACTER = 'a';
    protected static final char NUMERIC_CHARACTER = '0';
    protected static final char OTHER_CHARACTER = '#';
    private static final char[] DESIGNATED_SPECIAL_CHARACTERS = new char[]{'-', ',', '.', '@'};
    /**
     * Six lower-case a characters, so true and false produce the same output.
     */
    protected static final String BOOLEAN_VALUE = "" + LOWER_CASE_CHARACTER + LOWER_CASE_CHARACTER +
            LOWER_CASE_CHARACTER + LOWER_CASE_CHARACTER + LOWER_CASE_CHARACTER + LOWER_CASE_CHARACTER;
    protected static final String NULL_VALUE = "null";

    private final AnalyticsAutoDataCollectionConfiguration configuration;

    public SimpleAttributeValueSanitizer(final AnalyticsAutoDataCollectionConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getSanitizedAttributeValue(final Object attribute, final Class type) {
        if (attribute == null){
            return NULL_VALUE;
        }
        // Decided by the declared type, so a Boolean passed with type Object is masked character
        // by character instead, and "true" becomes "aaaa".
        if ((type == Boolean.TYPE) || (type == Boolean.class)){
            return BOOLEAN_VALUE;
        }
        final StringBuilder sb = new StringBuilder(configuration.getMaxAttributeValueLength());
        final String data = String.valueOf(attribute);
        // Example: with a maximum of 3, "hello" yields "aaa".
        final int maxChars = Math.min(data.length(), configuration.getMaxAttributeValueLength());
        for (int i=0; i<maxChars; i++){
            final char c = data.charAt(i);
            // The special-character test runs first, so a configured special that is a digit or
            // letter is kept as is. Letters with no case, such as most CJK characters, fall
            // through to #.
            if (isSpecialCharacter(c) || Character.isWhitespace(c)){
                sb.append(c);
            }else if (Character.isDigit(c)){
                sb.append(NUMERIC_CHARACTER);
            }else if ((Character.isLetter(c)) && (Character.isUpperCase(c))){
                sb.append(UPPER_CASE_CHARACTER);
            }else if ((Character.isLetter(c)) && (Character.isLowerCase(c))){
                sb.append(LOWER_CASE_CHARACTER);
            }else{
                sb.append(OTHER_CHARACTER);
            }
        }
        return sb.toString();
    }

    private boolean isSpecialCharacter(final char c){
        for (final char ch : DESIGNATED_SPECIAL_CHARACTERS){
            if (ch == c){
                return true;
            }
        }
        for (final char ch : configuration.getDesignatedSpecialCharacters()){
            if (ch == c){
                return true;
            }
        }
        return false;
    }
}
