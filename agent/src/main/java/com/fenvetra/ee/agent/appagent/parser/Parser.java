/*
 * Builds an Expression from a lexer's input; setLexer returns the parser so ExpressionBuilder can
 * chain getExpression onto it.
 */
package com.fenvetra.ee.agent.appagent.parser;

public interface Parser {

    Parser setLexer(Lexer l);
    
    Expression getExpression() throws Exception;

}
