/*
 * Cassandra settings for the SQL tokenizer: identifiers may contain letters, digits, '_' and the
 * '?' placeholder, single quotes delimit string literals, double quotes delimit identifiers, and
 * UUIDs are supported.
 */
package com.fenvetra.ee.util.sql;

public class CassandraConfig implements DBConfig {

    @Override
    public boolean isIdentifierCharacter(char ch) {
        // letters, digits, underscores and the '?' placeholder
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '?';
    }

    @Override
    public boolean supportsUUID() {
        return true;
    }

    @Override
    public boolean isStringLiteralQuote(char ch) {
        return ch == '\'';
    }

    @Override
    public boolean isIdentifierQuote(char ch) {
        return ch == '\"';
    }
}
