/*
 * Fluent holder for a lexer and a parser. getExpression throws NullPointerException unless
 * withParser was called first, and it hands the lexer to the parser as stored, even if null.
 */
package com.fenvetra.ee.agent.appagent.parser;

public class ExpressionBuilder {
    private Lexer lexer;
    private Parser parser;

    public ExpressionBuilder withLexer(Lexer l){
        lexer = l;
        return this; 
    }

    public ExpressionBuilder withParser(Parser p) {
        parser = p;
        return this;
    }

    public Expression getExpression() throws Exception {
        return parser.setLexer(lexer).getExpression();
    }
}
