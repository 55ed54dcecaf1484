package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

/**
 * Lexes a JSON expression.
 */
public interface IExpressionParser {

  /**
   * Lexes the whole string in one call and reports tokens to an emitter as it goes; partial output
   * may remain after a failure.
   */
  public void parse(String s);

  public void reset();
}
