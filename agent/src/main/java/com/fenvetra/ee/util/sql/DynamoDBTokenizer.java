/*
 * Walks DynamoDB request text token by token and rebuilds it with each attribute value replaced by
 * '?', keeping the text between tokens as it was. nextToken classifies each token as SYMBOL,
 * LITERAL or NONE. Seeing a type name followed by ':' sets a flag that makes the following value
 * token(s) LITERAL. getReducedString drives nextToken from the start of the text and copies or
 * masks each token.
 */
package com.fenvetra.ee.util.sql;

/**
 * Tokenizes DynamoDB request text and replaces attribute values with a placeholder.
 */
public class DynamoDBTokenizer extends BaseTokenizer {
    /**
     * Every literal value is written out as this single character, whatever its length.
     */
    private static final char CONSTANT_PLACEHOLDER = '?';

    /**
     * Each of these characters is always a one-character token, checked before the literal flags,
     * so ':' and '[' after a type name come out as symbols.
     */
    private static final char[] SYMBOLS_LIST = new char[] {'{', '}', '[', ']', '(', ')', ':', ',', '=', ';'};

    // DynamoDB attribute type identifiers
    private static final String N_STR = "N";
    private static final String S_STR = "S";
    private static final String B_STR = "B";
    private static final String BOOL_STR = "BOOL";
    private static final String NULL_STR = "NULL";
    private static final String NS_STR = "NS";
    private static final String SS_STR = "SS";
    private static final String BS_STR = "BS";


    public enum TokenType {
        LITERAL,
        SYMBOL,
        NONE // any other token
    }

    private TokenType tokenType;
    /**
     * Set by setAttributeTypeIdentifier when a type name is seen; the scalar flag lasts for one
     * value, while the set flag stays on until a closing ']' is reached.
     */
    private boolean foundScalarAttributeTypeIdentifier;
    private boolean foundSetAttributeTypeIdentifier;

    /** Keeps the original case */
    public DynamoDBTokenizer(String newStr) {
        super(newStr, false);
    }

    public boolean nextToken() {
        this.tokenType = TokenType.NONE;

        // Moves past the previous token; the whitespace loop below then skips gaps, which
        // getReducedString copies as they are.
        tokenPos = tokenPos + tokenLength;
        tokenLength = 0;

        if (isEOF()) {
            return false;
        }

        while (isMember(WHITESPACE)) {
            tokenPos++;
            if (isEOF()) {
                return false;
            }
        }

        if (isMember(SYMBOLS_LIST)) {
            tokenType = TokenType.SYMBOL;
            tokenLength = 1;
            return true;
        }

        int startPos = tokenPos;

        if (foundScalarAttributeTypeIdentifier) {
            foundScalarAttributeTypeIdentifier = false;
            tokenType = TokenType.LITERAL;
            // A scalar value runs up to the closing brace or the end of the text, so ',' or ':'
            // inside it stays in the value.
            while (!isEOF() && getChar() != '}' && !isMatch(",}".toCharArray()) ) {
                tokenPos++;
            }
            tokenLength = tokenPos - startPos;
            tokenPos = startPos;

            return true;
        }else if (foundSetAttributeTypeIdentifier) {
            tokenType = TokenType.LITERAL;
            // The set flag stays on across commas, so each element becomes its own literal:
            // "{SS:[a,b]}" reduces to "{SS:[?,?]}".
            while (!isEOF() && getChar() != ',' && getChar() != ']') {
                tokenPos++;
            }

            if (getChar() == ']') {
                foundSetAttributeTypeIdentifier = false;
            }
            tokenLength = tokenPos - startPos;
            tokenPos = startPos;
            return true;
        }

        char current = getChar();
        // Spaces and '#' are allowed inside a name, so the token may carry trailing spaces, which
        // setAttributeTypeIdentifier trims.
        while (isNameCharacter(current) || current == '#' || current == ' ') {
            tokenPos++;

            if (isEOF()) {
                break;
            }
            current = getChar();
        }
        // A character that is neither a symbol nor a name character, such as '"', becomes a
        // one-character NONE token, so the cursor always moves forward.
        if (startPos == tokenPos) {
            tokenLength = 1;
        } else {
            tokenLength = tokenPos - startPos;
        }
        tokenPos = startPos;

        // Only a name directly followed by ':' can be a type name; the check leaves current at
        // that ':' and the window back on the name.
        if (current == ':') {
            setAttributeTypeIdentifier();
        }
        return true;
    }

    private void setAttributeTypeIdentifier() {
        String token = tokenToString().trim();

        // Type names are 1, 2 or 4 characters long, so tokens of length 3 or over 4 are rejected
        // before any comparison.
        if (token.length() == 3 || token.length() > 4) {
            return;
        }

        // Branches on the first character of the window; the token must still match a type name
        // exactly, so "SX" sets neither flag.
        if (getChar() == 'S') {
            if (S_STR.equals(token)) {
                foundScalarAttributeTypeIdentifier = true;
            } else if (SS_STR.equals(token)) {
                foundSetAttributeTypeIdentifier = true;
            }
        } else if (getChar() == 'N') {
            if (N_STR.equals(token) || NULL_STR.equals(token)) {
                foundScalarAttributeTypeIdentifier = true;
            } else if (NS_STR.equals(token)) {
                foundSetAttributeTypeIdentifier = true;
            }
        } else if (getChar() == 'B') {
            if (B_STR.equals(token) || BOOL_STR.equals(token)) {
                foundScalarAttributeTypeIdentifier = true;
            } else if (BS_STR.equals(token)) {
                foundSetAttributeTypeIdentifier = true;
            }
        }
    }

    private boolean isNameCharacter(final char ch) {
        // name characters are alphanumeric characters and (-, _ or .)
        return Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.';
    }

    /**
     * Must start with the window at the beginning of the text, as after construction, since
     * startPos starts at 0. Example: "{S: abc}" yields '{', the name S, ':', then the literal
     * "abc"; the space before it is copied, giving "{S: ?}".
     */
    public String getReducedString() {
        StringBuilder result = new StringBuilder();
        int startPos = 0;
        while (nextToken()) {
            int tokenPosIndex = tokenPos - startPos;
            if (tokenPosIndex > 0) {
                result.append(fullArray, startPos, tokenPosIndex);
            }
            if (tokenType == TokenType.LITERAL) {
                result.append(CONSTANT_PLACEHOLDER);
            } else {
                result.append(fullArray, tokenPos, tokenLength);
            }
            startPos = tokenPos + tokenLength;
        }
        // Text after the last token, such as trailing whitespace, is copied unchanged.
        if (fullLength - startPos > 0) {
            result.append(fullArray, startPos, fullLength - startPos);
        }
        return result.toString();
    }
}
