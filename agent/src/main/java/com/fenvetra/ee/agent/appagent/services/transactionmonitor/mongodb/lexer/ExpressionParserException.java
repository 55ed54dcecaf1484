/*
 * Unchecked exception that MongoParser throws on malformed input; the two-argument form builds an
 * "Expected 'x', actual 'y'" message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

class ExpressionParserException extends RuntimeException {
    public ExpressionParserException(String expected, String actual) {
        this("Unexpected token.  Expected '" + expected + "', actual '" + actual + "'");
    }

    public ExpressionParserException(String message) {
        super(message);
    }
}
