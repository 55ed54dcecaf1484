/*
 * Splits a SQL string into tokens and uses them to classify the statement and mask its literal
 * values. nextToken moves the tokenPos/tokenLength window inherited from BaseTokenizer and sets
 * tokenType; each helper scans ahead and then rewinds tokenPos to the token start, leaving
 * tokenLength to mark the end. getStatementType saves and restores that window, so it can be
 * called mid-scan. getReducedString first skips tokens up to a clause keyword chosen by statement
 * type, then copies the rest with every BOOLEAN, NUMERIC, STRING_LITERAL or STRING_UUID token
 * replaced by a single '?'.
 */
package com.fenvetra.ee.util.sql;

import java.util.UUID;

public class SQLTokenizer extends BaseTokenizer {
    /**
     * Decides which characters quote identifiers or string literals, which count as identifier
     * characters, and whether UUID detection runs.
     */
    private final DBConfig dbConfig;

    /**
     * Written by getReducedString in place of each constant token.
     */
    public static final char CONSTANT_PLACEHOLDER = '?';

    /**
     * Each of these starts a one-character SYMBOL token unless the comment, number or
     * identifier-quote checks in isSymbol claim it first.
     */
    private static final char[] SEPARATORS = {'!','=','>','<','(', ')', '+', '-', '/', '*','|','{', '}', ',', '@', ';', ':', '`', '%', '^', '~'};
    private static final char[] TRUE_STR = "TRUE".toCharArray();
    private static final char[] FALSE_STR = "FALSE".toCharArray();
    private static final char[] SELECT_STR = "SELECT".toCharArray();
    private static final char[] INSERT_STR = "INSERT".toCharArray();
    private static final char[] UPSERT_STR = "UPSERT".toCharArray();
    private static final char[] UPDATE_STR = "UPDATE".toCharArray();
    private static final char[] MERGE_STR = "MERGE".toCharArray();
    private static final char[] DELETE_STR = "DELETE".toCharArray();
    private static final char[] CALL_STR = "CALL".toCharArray();

    private static final char[] CREATE_STR = "CREATE".toCharArray();
    private static final char[] DROP_STR = "DROP".toCharArray();
    private static final char[] ALTER_STR = "ALTER".toCharArray();
    private static final char[] BEGIN_STR = "BEGIN".toCharArray();

    /**
     * Set by nextToken for the current token; only BOOLEAN, NUMERIC, STRING_LITERAL and
     * STRING_UUID count as constants.
     */
    private TokenType tokenType;

    public SQLTokenizer(String newStr) {
        this(newStr, new SQLConfig());
    }
    public SQLTokenizer(String newStr, DBConfig config) {
        super(newStr);
        dbConfig = config;
        tokenType = TokenType.NONE;
    }

    /**
     * Identifier-quoted tokens and quoted strings whose quote is not a string-literal quote keep
     * NONE, so they are never masked.
     */
    private boolean isConstant() {
        return tokenType != TokenType.NONE && tokenType != TokenType.SYMBOL;
    }

    private boolean isSymbol() {
        if (!isMember(SEPARATORS)) {
            return false;
        }
        // On the last character of the input there is no lookahead, so the separator is returned
        // alone.
        if (tokenPos + 1 >= fullLength) {
            tokenType = TokenType.SYMBOL;
            tokenLength = 1;
            return true;
        }

        char current = getChar();
        char lookahead = getChar(1);

        // Remove block and line comments
        if ( current == '/' ) {
            if ( lookahead == '*' ) {
                return handleBlockComment();
            }
            else if ( lookahead == '/' ) {
                return handleLineComment();
            }
        }

        // Watch for floating point digit surrounded by parentheses
        // examples: (.123) and (-.123)
        if ( current == '.' && Character.isDigit(lookahead)) {
            return isNumeric();
        }

        // Watch for negative numbers and comments here
        if (current == '-') {
            if (Character.isDigit(lookahead)) {
                return isNumeric();
            }
            else if ( lookahead == '-' ) {
                return handleLineComment();
            }
        }

        // An identifier-quoted token spans both quotes and keeps tokenType NONE; a backslash
        // before the quote character skips that quote. For `a` the length is 3.
        if (dbConfig.isIdentifierQuote(current)) {
            int start = tokenPos;

            tokenPos++;
            while (!isEOF() && getChar() != current) {
                // handle escaped quotes here
                if (getChar() == '\\' && getChar(1) == current) {
                    tokenPos++;
                }
                tokenPos++;
            }
            // The +1 includes the closing quote, or runs one past the end if the quote is never
            // closed.
            tokenLength = tokenPos - start + 1;
            tokenPos = start;
            return true;
        }

        tokenType = TokenType.SYMBOL;
        tokenLength = 1;
        return true;
    }

    /**
     * tokenLength of 1 makes the recursive nextToken step over the newline itself. At end of input
     * it returns true with no token scanned.
     */
    private boolean handleLineComment() {
        tokenLength = 1;

        // Scan until the end of the line
        while (getChar() != '\n') {
            tokenPos++;
            if (isEOF()) {
                // No extra content, skip.
                return true;
            }
        }

        // Found a comment, try again
        return nextToken();
    }

    private boolean handleBlockComment() {
        // Scan until we find the end of the block comment
        int offset = 2;
        while (tokenPos + offset + 1 < fullLength) {
            char lookahead = getChar(offset);

            offset++;
            if ( lookahead == '*' && getChar(offset) == '/' )
                break;
        }

        // Shift the position to just past the end of the comment
        tokenPos += offset;
        tokenLength = 1;

        // Found a comment, try again
        return nextToken();
    }

    /**
     * Accepts an optional sign, digits, an optional fraction and an optional exponent with an
     * uppercase 'E'. "-12.5E3" gives length 7. A number followed by an identifier character, as in
     * "12abc", is rejected so the run is read as an identifier.
     */
    public boolean isNumeric() {
        if (isEOF()) {
            return false;
        }
        char current = getChar();
        boolean hasDigits = Character.isDigit(current);
        int start = tokenPos;

        if (current == '+' || current =='-' || hasDigits) {
            tokenPos++;
            if (Character.isDigit(getChar())) {
                hasDigits = true;
            }
            parseDigits();
            current = getChar();
        }
        if (current == '.') {
            tokenPos++;
            if (Character.isDigit(getChar())) {
                hasDigits = true;
            }
            parseDigits();
            current = getChar();
        }
        // A lone sign or '.' with no digits is not a number, and the position is rewound.
        if (!hasDigits) {
            tokenPos = start;
            return false;
        }
        if (current == 'E') {
            tokenPos++;
            current = getChar();
            if (!isEOF() && (current == '-' || current == '+')) {
                tokenPos++;
            }
            parseDigits();
        }
        if (dbConfig.isIdentifierCharacter(current)) {
            tokenPos = start;
            return false;
        }
        tokenType = TokenType.NUMERIC;
        tokenLength = tokenPos - start;
        tokenPos = start;
        return true;
    }
    /**
     * Advances tokenPos over consecutive digits and stops at the first non-digit or at end of
     * input.
     */
    private void parseDigits() {
        char current;
        while (!isEOF()) {
            current = getChar();
            if (!Character.isDigit(current)) {
                break;
            }
            tokenPos++;
        }
    }

    /**
     * Matches only an uppercase "0X" prefix followed by digits or uppercase A–F, as in "0X1F"
     * (length 4). tokenType is set by the caller.
     */
    private boolean isHexadecimal() {
        if (isEOF()) {
            return false;
        }
        char current = getChar();
        int start = tokenPos;

        if (current == '0' && getChar(1) == 'X') {
            tokenPos += 2;
            while (!isEOF()) {
                current = getChar();
                if (!Character.isDigit(current) && !(current >= 'A' && current <= 'F')) {
                    break;
                }
                tokenPos++;
            }
            // A trailing identifier character makes the run an identifier rather than a
            // hexadecimal literal.
            if (dbConfig.isIdentifierCharacter(current)) {
                tokenPos = start;
                return false;
            }
            tokenLength = tokenPos - start;
            tokenPos = start;
            return true;
        }

        // Not a hexadecimal literal
        return false;
    }


    /**
     * Detection order matters: symbols and comments first, then quoted strings, booleans, decimal
     * and hexadecimal numbers, and finally an identifier run. Returns false once the input is
     * exhausted.
     */
    public boolean nextToken() {
        tokenType = TokenType.NONE;
        // Steps past the previous token; comment handlers rely on this to skip their final
        // character.
        tokenPos += tokenLength;
        tokenLength = 0;
        if (tokenPos >= fullLength) {
            return false;
        }

        while (isMember(WHITESPACE)) {
            tokenPos++;
            if (isEOF()) {
                return false;
            }
        }

        if (isSymbol()) {
            return true;
        }

        // A quoted string becomes STRING_LITERAL only when the config treats that quote as a
        // literal quote; otherwise it stays NONE and is not masked.
        if (handleQuote('\'')) {
            if (dbConfig.isStringLiteralQuote('\'')) {
                tokenType = TokenType.STRING_LITERAL;
            }
            return true;
        }

        if (handleQuote('"')) {
            if (dbConfig.isStringLiteralQuote('"')) {
                tokenType = TokenType.STRING_LITERAL;
            }
            return true;
        }

        if (isMatch(TRUE_STR)) {
            tokenType = TokenType.BOOLEAN;
            tokenLength = TRUE_STR.length;
            return true;
        }

        if (isMatch(FALSE_STR)) {
            tokenType = TokenType.BOOLEAN;
            tokenLength = FALSE_STR.length;
            return true;
        }

        // For "0X1F", isNumeric sees '0' followed by 'X'. If the config counts 'X' as an
        // identifier character it rejects the run, which lets isHexadecimal match it.
        if (isNumeric()) {
            tokenType = TokenType.NUMERIC;
            return true;
        }

        if (isHexadecimal()) {
            tokenType = TokenType.NUMERIC;
            return true;
        }

        int startPos = tokenPos;
        char current = getChar();
        boolean canContainUUID = false;

        // Dots and hyphens are included, so "schema.table" and a hyphenated UUID such as
        // 123e4567-e89b-12d3-a456-426614174000 form one token.
        while (dbConfig.isIdentifierCharacter(current) || current == '.' || current == '-') {
            tokenPos++;
            if (isEOF()) {
                break;
            }
            if (!canContainUUID && current == '-') {
                canContainUUID = true;
            }
            current = getChar();
        }
        // A character that neither starts a token nor is an identifier character is taken alone,
        // so the scan always advances.
        if (startPos == tokenPos) {
            tokenLength = 1;
        } else {
            tokenLength = tokenPos - startPos;
        }
        tokenPos = startPos;
        // The UUID parse is attempted only when the run contained a hyphen and ended before the
        // end of input. A failed parse leaves the token as NONE.
        if (dbConfig.supportsUUID() && canContainUUID && !isEOF()) {
            try {
                UUID.fromString(new String(fullArray, tokenPos, tokenLength));
                tokenType = TokenType.STRING_UUID;
            } catch (IllegalArgumentException iae) {
                // Intentionally left blank - not a UUID
            }
        }
        return true;
    }

    /**
     * The length covers both quotes, so 'abc' gives 5. An unclosed quote extends the token to the
     * end of input.
     */
    private boolean handleQuote(char quoteChar) {
        if (isQuote(quoteChar)) {
            int curTokenPos = tokenPos;

            tokenPos++;
            while (true) {
                if (isQuote(quoteChar)) {
                    tokenLength = tokenPos - curTokenPos;
                    tokenLength++;
                    tokenPos = curTokenPos;
                    return true;
                } else {
                    tokenPos++;
                    if (isEOF()) {
                        tokenLength = tokenPos - curTokenPos;
                        tokenPos = curTokenPos;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Dispatches to the base class's single- or double-quote test; any other character never
     * counts as a quote.
     */
    private boolean isQuote(char c) {
        switch (c) {
            case '"':
                return isDoubleQuote();
            case '\'':
                return isSingleQuote();
        }
        return false;
    }

    private static char[] WHERE_STR = "WHERE".toCharArray();
    private static char[] HAVING_STR = "HAVING".toCharArray();
    private static char[] VALUES_STR = "VALUES".toCharArray();
    private static char[] SET_STR = "SET".toCharArray();
    private static char[] USING_STR = "USING".toCharArray();
    private static char[] VALUE_STR = "VALUE".toCharArray();

    /**
     * Reduces sql by replacing constants with a parameter placeholder.
     * @return the reduced string
     */
    public String getReducedString() {
        // Each constant is at least one character and becomes exactly one '?', so a buffer the
        // size of the input is enough.
        char[] result = new char[fullLength + 1];

        // Tokens before the chosen keyword, such as table and column names, are consumed here and
        // are never masked.
        StatementType type = getStatementType();
        if (type == StatementType.QUERY) {
            while(nextToken()) {
                // For "SELECT a FROM t WHERE x = 5", this loop stops at WHERE, and the copy below
                // yields "SELECT a FROM t WHERE x = ?".
                if (matches(WHERE_STR)) {
                    break;
                }
                if (matches(HAVING_STR)) {
                    break;
                }
            }
        } else if (type == StatementType.INSERT || type == StatementType.UPSERT) {
            while(nextToken()) {
                if (matches(VALUES_STR)) {
                    break;
                }
                if (matches(WHERE_STR)) {
                    break;
                }
                if (matches(SET_STR)) {
                    break;
                }
            }
        } else if (type == StatementType.DELETE) {
            while(nextToken()) {
                if (matches(WHERE_STR)) {
                    break;
                }
            }
        } else if (type == StatementType.UPDATE) {
            while(nextToken()) {
                if (matches(WHERE_STR)) {
                    break;
                }
                if (matches(SET_STR)) {
                    break;
                }
            }
        } else if (type == StatementType.MERGE) {
            while(nextToken()) {
                if (matches(USING_STR)) {
                    break;
                }
                if (matches(WHERE_STR)) {
                    break;
                }
                if (matches(SET_STR)) {
                    break;
                }
                if (matches(VALUE_STR)) {
                    break;
                }
                if (matches(INSERT_STR)) {
                    break;
                }
            }
        // Callable and batch statements are reduced from the beginning
        } else if (type == StatementType.CALLABLE || type == StatementType.BATCH) {
            // do nothing as is for callable statements
        // Other statements are returned unchanged
        } else {
            // Statements of type DDL or OTHER are returned without masking.
            return new String(fullArray);
        }

        int startPos = 0;
        int resultPos = 0;
        int tokenPosIndex;
        // startPos marks the first input character not yet copied. Each constant flushes the gap
        // before it, writes '?', and moves startPos past the constant.
        while (nextToken()) {
            if (isConstant()) {
                tokenPosIndex = tokenPos - startPos;
                if (tokenPosIndex > 0) {
                    System.arraycopy(fullArray, startPos, result, resultPos, tokenPosIndex);
                }
                resultPos += tokenPosIndex;
                result[resultPos] = CONSTANT_PLACEHOLDER;
                resultPos++;
                startPos = tokenPos + tokenLength;
            }
        }
        // Copies whatever follows the last constant, or the whole input if none was found.
        int fullLengthIndex = (fullLength - startPos);
        if (fullLengthIndex > 0) {
            System.arraycopy(fullArray, startPos, result, resultPos, fullLengthIndex);
        }
        int realLength = resultPos + fullLengthIndex;

        return new String(result, 0, realLength);
    }

    public static enum TokenType {
        BOOLEAN, NUMERIC, STRING_LITERAL, STRING_UUID, SYMBOL, NONE,
    }
    public static enum StatementType {
        QUERY, INSERT, UPSERT, UPDATE, MERGE, DELETE, DDL, CALLABLE, BATCH, OTHER
    }

    /**
     * Skips leading whitespace, '(' and '{', then classifies by the first keyword. Anything
     * unmatched stays OTHER. BEGIN yields BATCH only with a Cassandra config, and a leading '?'
     * yields CALLABLE.
     */
    public StatementType getStatementType() {
        StatementType result = StatementType.OTHER;

        // The scan position is saved here and restored at the end, so callers such as
        // getReducedString resume from where they were.
        int tmpPos = tokenPos;

        int tmpLength = tokenLength;
        reset();
        nextToken();

        while(true) {
            if (isEOF()) {
                break;
            }

            // Spaces or line breaks could occur in prepared statement
            if (isMember(WHITESPACE)) {
                nextToken();
                continue;
            }

            // possible parenthesis before SQL query.
            if (isMatch('(')) {
                nextToken();
                continue;
            }

            // possible curly brace before SQL query.
            if (isMatch('{')) {
                nextToken();
                continue;
            }

            if (isMatch(SELECT_STR)) {
                result = StatementType.QUERY;
            } else if (isMatch(DELETE_STR)) {
                result = StatementType.DELETE;
            } else if (isMatch(UPDATE_STR)) {
                result = StatementType.UPDATE;
            } else if (isMatch(INSERT_STR)) {
                result = StatementType.INSERT;
            } else if (isMatch(UPSERT_STR)) {
                result = StatementType.UPSERT;
            } else if (isMatch(MERGE_STR)) {
                result = StatementType.MERGE;
            } else if (isMatch(CALL_STR)) {
                result = StatementType.CALLABLE;
            } else if (isMatch('?')) {
                result = StatementType.CALLABLE;
            } else if (isMatch(CREATE_STR) || isMatch(DROP_STR) || isMatch(ALTER_STR)) {
                result = StatementType.DDL;
            }
            else if ((dbConfig instanceof CassandraConfig) && isMatch(BEGIN_STR)) {
                result = StatementType.BATCH;
            }

            break;
        }

        tokenPos = tmpPos;
        tokenLength = tmpLength;
        return result;
    }
}
