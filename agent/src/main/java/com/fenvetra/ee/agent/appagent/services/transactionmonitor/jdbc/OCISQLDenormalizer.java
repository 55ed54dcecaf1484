/*
 * Substitutes values from a map into the :name placeholders of a SQL string, scanning it one code
 * point at a time with a small state machine. ociFillInBoundParameters copies ordinary text and
 * single-quoted literals straight to the output, while a placeholder is collected in a separate
 * buffer. When the placeholder ends, appendParameterValue looks it up and writes the value wrapped
 * by quote. A placeholder whose name is not in the map leaves nothing in the output.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

/**
 * Populates :name style parameters in a SQL string.
 */
public final class OCISQLDenormalizer {
	

    /**
     * Doubles each single quote and wraps the result in single quotes, e.g. O'Brien becomes
     * 'O''Brien'.
     */
    private static String quote(String s) {
        return "'"  + s.replace("'", "''") + "'" ;
    }

    /**
     * The lookup key is the buffer exactly as collected, with the leading colon and any double
     * quotes included, so map keys look like :id or :"x y". The buffer is always emptied, so the
     * next placeholder starts fresh.
     */
    private static void appendParameterValue(StringBuilder output, StringBuilder parameterName, Map<String,String> parametersMap) {
        String parameterValue = parametersMap.get(parameterName.toString());
        if (parameterValue != null) {
            output.append(quote(parameterValue));
        }
        parameterName.setLength(0);
    }

    /**
     * Scans a SQL statement for named parameters, and fills in parameter values from a map.
     * Correctly handles '' quoted strings and "" quoted parameter names.
     *
     * The Lexer is implemented as a simple state machine below.
     */
    public static String ociFillInBoundParameters(String sql, Map<String,String> parametersMap) {
        State state = State.START;
        StringBuilder output = new StringBuilder();
        StringBuilder parameterName = new StringBuilder();
        // Steps by code point rather than by char, so a supplementary character is handled as one
        // unit.
        for (int i = 0; i < sql.length();) {
            int c = Character.codePointAt(sql, i);
            i += Character.charCount(c);
            switch (state) {
                case START:
                    switch (c) {
                        case '\'':
                            state = State.IN_SINGLE_QUOTES;
                            output.appendCodePoint(c);
                            break;
                        case ':':
                            state = State.IN_PARAMETER_NAME;
                            parameterName.appendCodePoint(c);
                            break;
                        default:
                            output.appendCodePoint(c);
                            break;
                    }
                    break;
                case IN_SINGLE_QUOTES:
                    // A quote inside a literal may either end it or be the first half of an
                    // escaped '' pair; the next character decides which.
                    if ( c == '\'' )
                        state = State.SINGLE_QUOTE_IN_SINGLE_QUOTES;
                    output.appendCodePoint(c);
                    break;
                case SINGLE_QUOTE_IN_SINGLE_QUOTES:
                    if (c == '\'')
                        state = State.IN_SINGLE_QUOTES;
                    else
                        state = State.START;
                    output.appendCodePoint(c);
                    break;
                case IN_PARAMETER_NAME:
                    if (c == '"') {
                        state = State.IN_QUOTED_PARAMETER_NAME;
                        parameterName.appendCodePoint(c);
                    } else if (Character.isJavaIdentifierPart(c)) {
                        parameterName.appendCodePoint(c);
                    } else {
                        // Any character that cannot continue the name ends it: the value is
                        // written first, then the terminating character, e.g. :id) with :id mapped
                        // to 7 gives '7').
                        appendParameterValue(output, parameterName, parametersMap);
                        state = State.START;
                        output.appendCodePoint(c);
                    }
                    break;
                case IN_QUOTED_PARAMETER_NAME:
                    if (c == '"') {
                        parameterName.appendCodePoint(c);
                        appendParameterValue(output, parameterName, parametersMap);
                        state = State.START;
                    } else {
                        parameterName.appendCodePoint(c);
                    }
                    break;
            }
        }
        // An unquoted name that runs to the end of the SQL, as in where id = :id, is resolved here
        // because no terminating character came.
        if (state == State.IN_PARAMETER_NAME) { // parameter name at end of SQL statement...
            appendParameterValue(output, parameterName, parametersMap);
        }
        return output.toString();
    }

    private enum State {
        START,                          //   ' /  : /  other
        IN_SINGLE_QUOTES,               //   ' /  . /   . 
        SINGLE_QUOTE_IN_SINGLE_QUOTES,  //   ' /  ' /  other
        IN_PARAMETER_NAME,              //                      " / idchar /   other
        IN_QUOTED_PARAMETER_NAME,
    }

}
