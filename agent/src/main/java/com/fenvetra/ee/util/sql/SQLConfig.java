/*
 * Gives SQL dialect rules for DBConfig: letters, digits, '_', '$' and '?' form identifiers, single
 * or double quotes delimit strings, backticks quote identifiers, UUIDs unsupported.
 */
package com.fenvetra.ee.util.sql;

public class SQLConfig implements DBConfig {


    @Override
    public boolean isIdentifierCharacter(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '?';
    }


    @Override
    public boolean supportsUUID() {
        return false;
    }


    @Override
    public boolean isStringLiteralQuote(char ch) {
        return ch == '\'' || ch == '"';
    }


    @Override
    public boolean isIdentifierQuote(char ch) {
        return ch == '`';
    }

}
