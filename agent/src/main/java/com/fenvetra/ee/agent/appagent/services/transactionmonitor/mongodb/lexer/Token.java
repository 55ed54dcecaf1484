package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

/**
 * A token. The token toString method should return the this tokens value. The
 * length of this token should be the length the the return value of this
 * method.
 * 
 */
public class Token {

  public static enum TokenType {
    STRING_LITERAL, NUMERIC_LITERAL, KEYWORD
  }

  private final TokenType mTokenType;
  private final String mValue;

  public Token(TokenType tokenType, String value) {
    mTokenType = tokenType;
    mValue = value;
  }

  /**
   * Returns the characters that make up this token.
   */
  @Override
  public String toString() {
    return mValue;
  }

  /**
   * Returns whether this tokens type matches any of the token types.
   */
  public boolean any(TokenType... tokenTypes) {
    for (TokenType tokenType : tokenTypes) {
      if (is(tokenType))
        return true;
    }
    return false;
  }

  /**
   * Returns whether this tokens type matches the token type.
   */
  public boolean is(TokenType tokenType) {
    return mTokenType == tokenType;
  }

  /** Returns the length of the token. */
  public int length() {
    return mValue == null ? 0 : mValue.length();
  }
}
