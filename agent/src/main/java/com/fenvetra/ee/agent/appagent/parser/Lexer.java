/*
 * Source of input items of type T, one per getNextLine call, handed to a Parser through setLexer.
 */
package com.fenvetra.ee.agent.appagent.parser;

public interface Lexer<T> {

    T getNextLine() throws Exception;
}
