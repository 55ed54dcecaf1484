package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

/**
 * An emitter for the lexer.
 * 
 */
public interface Emitter {

  public void reset();

  /**
   * Returns the number of characters appended to the output, here always 1.
   */
  public int emit(char c);

  /**
   * Returns the number of characters appended, which for a masked literal is 1 rather than the
   * token's own length.
   */
  public int emit(Token token);

}
