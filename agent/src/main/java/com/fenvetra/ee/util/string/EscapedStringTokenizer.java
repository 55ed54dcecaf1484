/*
 * Splits a string on a set of delimiter characters while honouring an escape character: an escaped
 * delimiter is kept as a literal, and a doubled escape becomes one escape. Tokens are computed one
 * ahead into nextTokenCached, so hasMoreTokens only checks the cache and nextToken returns null
 * once the input is used up. addEscapeCharsToString produces input that this splitting turns back
 * into the original text.
 */
package com.fenvetra.ee.util.string;

public class EscapedStringTokenizer {

    private final String stringToTokenize;
    private final String delimiters;
    private final boolean returnDelimiters;
    private final char escapeCharacter;

    /**
     * Scan position shared across successive cacheNextToken calls.
     */
    private int index = 0;
    private String nextTokenCached;
    private boolean lastCharIsEscape;

    public EscapedStringTokenizer(String stringToTokenize, String delimiters, boolean returnDelimiters, char escapeCharacter) {
        this.stringToTokenize = stringToTokenize;
        this.delimiters = delimiters;
        this.returnDelimiters = returnDelimiters;

        this.escapeCharacter = escapeCharacter;
        nextTokenCached = cacheNextToken();
    }

    public String nextToken() {
        String returnToken = nextTokenCached;
        nextTokenCached = cacheNextToken();
        return returnToken;
    }

    /**
     * With delimiter ',' and escape '\', the input a\,b,c yields "a,b" and then "c". Without
     * returnDelimiters, runs of delimiters are skipped, so empty tokens never appear.
     */
    private String cacheNextToken() {

        StringBuilder sb = null;

        outerloop:
        while (index < stringToTokenize.length()) {

            lastCharIsEscape = false;

            for (; index < stringToTokenize.length(); index++) {
                char nextChar = stringToTokenize.charAt(index);

                if (isDelim(nextChar)) {
                    if (lastCharIsEscape) {
                        // The escape char was already appended, so it is overwritten by the
                        // delimiter.
                        sb.setCharAt(sb.length() - 1, nextChar);
                        lastCharIsEscape = false;
                    } else if (returnDelimiters) {
                        // A delimiter met with no token pending becomes its own token. If a token
                        // is pending, the loop breaks without consuming the delimiter, so it is
                        // returned next time.
                        if (sb == null) {
                            sb = new StringBuilder();
                            sb.append(nextChar);
                            index++;
                            break;
                        }
                        break;
                    } else if (sb == null) {
                        // do nothing, wait to append.
                    } else {
                        index++;
                        break;
                    }
                } else if (nextChar == escapeCharacter && lastCharIsEscape) {
                    // don't add extra escape character.
                    lastCharIsEscape = false;
                } else {
                    if (sb == null) {
                        sb = new StringBuilder();
                    }
                    sb.append(nextChar);
                    lastCharIsEscape = nextChar == escapeCharacter;
                }
            }

            if (sb != null) {
                break;    // we found a token, break out of loop.
            }

        }

        return sb == null ? null : sb.toString();
    }

    public boolean hasMoreTokens() {
        return nextTokenCached != null;
    }

    private boolean isDelim(char nextChar) {
        return isDelimStatic(nextChar, delimiters);
    }

    private static boolean isDelimStatic(char nextChar, String delimiters) {
        return delimiters.indexOf(nextChar) >= 0;
    }

    /**
     * Prefixes every delimiter and escape character with the escape, so a,b becomes a\,b with ','
     * as delimiter and '\' as escape.
     */
    public static String addEscapeCharsToString(String originalString, String delimiters, char escapeCharacter) {
        StringBuilder sb = new StringBuilder();
        for (char nextChar : originalString.toCharArray()) {
            if (isDelimStatic(nextChar, delimiters) || nextChar == escapeCharacter) {
                sb.append(escapeCharacter);
            }
            sb.append(nextChar);
        }
        return sb.toString();
    }
}
