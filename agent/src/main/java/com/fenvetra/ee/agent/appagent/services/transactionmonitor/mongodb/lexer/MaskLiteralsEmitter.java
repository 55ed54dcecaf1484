/*
 * Emitter that collects lexer output into one buffer, copying keywords and single characters
 * unchanged and turning each string or numeric literal token into a single "?"; toString returns
 * the buffer and reset clears it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

public class MaskLiteralsEmitter implements Emitter {
  protected StringBuilder mStringBuilder = new StringBuilder();

  public void reset() {
    mStringBuilder.setLength(0);
  }

  public int emit(Token token) {
    String value;
    if (token.any(Token.TokenType.STRING_LITERAL, Token.TokenType.NUMERIC_LITERAL)) {
      value = "?";
    } else {
      value = token.toString();
    }
    mStringBuilder.append(value);
    // Returns the number of characters appended, so a masked literal counts as 1.
    return value.length();
  }

  public int emit(char c) {
    mStringBuilder.append(c);
    return 1;
  }

  @Override
  public String toString() {
    return mStringBuilder.toString();
  }
}
