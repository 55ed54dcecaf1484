package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.spi.IStringTokenizer;

import java.util.StringTokenizer;

/**
 * IStringTokenizer over java.util.StringTokenizer: every character of the separator string is a
 * delimiter, and empty tokens are skipped.
 */
public class StringTokenizerImpl extends StringTokenizer implements IStringTokenizer
{
    public StringTokenizerImpl(String str, String delimiters)
    {
        super(str, delimiters);
    }

    public StringTokenizerImpl(String str)
    {
        // Without a delimiter string, the JDK default of space, tab, newline, carriage return and
        // form feed applies.
        super(str);
    }
}
