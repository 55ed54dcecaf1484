package com.fenvetra.ee.util.sql;

/** 
 * Parameterizes the SQL tokenizer to match a database vendor.
 * <p>
 * Different database vendors have their own details, so we should try to encapsulate those details
 * in objects implementing this interface.
 */
public interface DBConfig
{
    // Does this character appear in an identifier (table name, etc.) which can't be ignored
    boolean isIdentifierCharacter(final char ch);
    // Does the vendor in question have UUIDs (Universally Unique Identifiers)?
    boolean supportsUUID();
    // Is this character a quote for a string literal?
    boolean isStringLiteralQuote(final char ch);
    // Is this character a quote for an identifier?
    boolean isIdentifierQuote(final char ch);
}
