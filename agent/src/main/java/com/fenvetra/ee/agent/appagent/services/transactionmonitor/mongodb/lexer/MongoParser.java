/*
 * Walks a JSON-like MongoDB query once with recursive descent and streams each structural
 * character and token to the Emitter instead of building a tree. parseValue picks a handler from
 * the current character; the array and document handlers call back into parseValue for nested
 * values. All handlers share the cursor mCurrent, which nextChar moves past whitespace. Keys go
 * out as KEYWORD tokens and values as STRING_LITERAL or NUMERIC_LITERAL, so an emitter can mask
 * values and keep keys. Parse errors raise ExpressionParserException, which parse catches and
 * logs, leaving the emitter with whatever was produced before the failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lexes a MongoDB JSON expression.
 */
public class MongoParser implements IExpressionParser {
  private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoParser");

  /**
   * Optional sign, digits, optional fraction and optional exponent, anchored at the start of the
   * examined slice; from "-1.5e3}" it matches "-1.5e3".
   */
  private final static String NUMBER = "^[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?";
  private final static Pattern PATTERN = Pattern.compile(NUMBER);
  private final static String FALSE_VALUE = "false";
  private final static String NULL_VALUE = "null";
  private final static String TRUE_VALUE = "true";
  /**
   * Returned by nextChar once the cursor passes the end; in getString it fails the closing-quote
   * test, and the following charAt throws.
   */
  private final static char EOL = (char) 0xffff;
  private final Emitter mEmitter;
  /**
   * Largest number of characters parseNumber examines for one number.
   */
  private final int numberLength;
  private int mCurrent;
  private String mJson;
  /**
   * Set when the first string reached as a value is emitted as a KEYWORD; it stays set until
   * reset.
   */
  private boolean mFirstLiteral;
  /**
   * While true, both emit wrappers drop their output; it is set only for the value of an "$in"
   * key.
   */
  private boolean mIgnoreText;

  public MongoParser(Emitter emitter, int numberLength) {
    mEmitter = emitter;
    this.numberLength = numberLength;
  }

  /**
   * Must be called before the parser is reused on another string, because parse does not clear the
   * cursor or the flags.
   */
  @Override
  public void reset() {
    mCurrent = 0;
    mJson = null;
    mFirstLiteral = false;
    mIgnoreText = false;
  }

  @Override
  public void parse(String mongoQuery) {
    if (StringOperations.isEmpty(mongoQuery)) return;

    // Trimming matters because parseValue reads the current character without skipping leading
    // whitespace.
    mJson = mongoQuery.trim();

    try {
      // Only one top-level value is parsed, and any text after it is left unread.
      parseValue();
    } catch (ExpressionParserException iae) {
      logger.debug("Unable to parse mongo query - "  + iae.getMessage());
    }
  }

  private void parseValue() {
    char c = charAt();

    if (c == '[') parseArray();
    else if (c == '{') parseDocument();
    else if (c == '"') {
      if (!mFirstLiteral) { // the first string literal should be treated as a key
        mFirstLiteral = true;
        parseString(false);
      } else
        parseString(true);
    } else if (c == 't' || c == 'f') parseBoolean();
    else if (c == 'n') parseNull();
    else if (Character.isDigit(c) || c == '+' || c == '-') parseNumber();
    else if (c == '?') {
      // A '?' placeholder is copied through as a plain character.
      emit(c);
      nextChar();
    }
    else throw new ExpressionParserException("Unexpected char '" + c + "'.");
  }

  private void parseArray() {
    // Commas between elements are copied to the output, and an empty array emits just "[]".
    emit(charAt('['));
    nextChar();

    if (charAt() != ']') {
      parseValue();
      // Tests charAt rather than the return value of nextChar, because nextChar has already left
      // the cursor on the next non-space character.
      while (charAt() == ',') {
        emit(charAt());
        nextChar();
        parseValue();
      }
    }
    emit(charAt(']'));
    nextChar();
  }

  private void parseDocument() {
    emit(charAt('{'));
    nextChar();

    if (charAt() != '}') {
      parseNameValue();
      while (charAt() == ',') {
        emit(charAt());
        nextChar();
        parseNameValue();
      }
    }

    emit(charAt('}'));
    nextChar();
  }

  private void parseNameValue() {
    String name = parseName();

    emit(charAt(':'));
    nextChar();

    // Compares with the quotes because getString keeps them. For {"a":{"$in":[1,2]}} the output is
    // {"a":{"$in":}}: the list is parsed and the cursor moves past it, but none of it is emitted.
    if(name.compareTo("\"$in\"") == 0)
      mIgnoreText = true;

    parseValue();

    // Cleared after the value so that later pairs are emitted again.
    if(mIgnoreText)
      mIgnoreText = false;

  }

  private String parseName() {
    return parseString(false);
  }

  /**
   * Passing false makes a KEYWORD token, which MaskLiteralsEmitter copies verbatim. The returned
   * value includes both quotes, and nextChar moves the cursor off the closing quote.
   */
  private String parseString(boolean asString) {
    String value = getString();
    emit(new Token(asString ? Token.TokenType.STRING_LITERAL : Token.TokenType.KEYWORD, value));
    nextChar();
    return value;
  }

  private void parseBoolean() {
    // Five characters are enough to hold "false", and Math.min keeps the slice in range near the
    // end of the input.
    String ss = mJson.substring(mCurrent, Math.min(mCurrent + 5, mJson.length()));
    String value;
    if (ss.startsWith(TRUE_VALUE)) {
      value = TRUE_VALUE;
    } else if (ss.startsWith(FALSE_VALUE)) {
      value = FALSE_VALUE;
    } else {
      throw new ExpressionParserException("Boolean - true/false", ss);
    }

    // advance the offset
    mCurrent += value.length() - 1;
    // Booleans are emitted as STRING_LITERAL, so a masking emitter writes "?". The cursor sits on
    // the word's last letter (3 past 't' for true), so nextChar lands on the following character.
    emit(new Token(Token.TokenType.STRING_LITERAL, value));
    nextChar();
  }

  private void parseNumber() {
    // Only the regex match is consumed. For "42}" with numberLength 10, the slice is "42", the
    // cursor advances 1, and nextChar lands on '}'.
    String ss = mJson.substring(mCurrent, Math.min(mCurrent + numberLength, mJson.length() - 1));
        Matcher matcher = PATTERN.matcher(ss);
    String value = "";
    if (matcher.find()) {
      value = matcher.group();
      mCurrent += value.length() - 1;
    } // if no match return empty string
    // With no match the token is empty, but it is still emitted as NUMERIC_LITERAL and nextChar
    // still skips one character.
    emit(new Token(Token.TokenType.NUMERIC_LITERAL, value));
    nextChar();
  }

  private void parseNull() {
    // Checks a slice of up to five characters for "null"; advancing three leaves the cursor on the
    // final 'l'.
    String ss = mJson.substring(mCurrent, Math.min(mCurrent + 5, mJson.length() - 1));
    if (!ss.startsWith(NULL_VALUE)) {
      throw new ExpressionParserException(NULL_VALUE, ss);
    }

    mCurrent += (NULL_VALUE.length() - 1);
    emit(new Token(Token.TokenType.STRING_LITERAL, NULL_VALUE));
    nextChar();
  }

  /**
   * A backslash is copied together with the character after it, so an escaped quote does not end
   * the string. Because nextChar skips whitespace, spaces inside the string are left out of the
   * value. An unterminated string ends in charAt's end-of-string exception.
   */
  private String getString() {
    StringBuilder value = new StringBuilder();
    value.append(charAt('"'));
    while (nextChar() != '"') {
      char c = charAt();
      if (c == '\\') {
        value.append(c);
        c = nextChar();
      }
      value.append(c);
    }
    value.append(charAt('"'));
    return value.toString();
  }

  /**
   * Advances at least one position and then past any whitespace, leaving mCurrent on the returned
   * character. At the end of input mCurrent equals the length and EOL is returned.
   */
  private char nextChar() {
    mCurrent++;
    while (mCurrent < mJson.length()) {
      char current = mJson.charAt(mCurrent);
      if (Character.isWhitespace(current))
        mCurrent++;
      else {
        return current;
      }
    }
    return EOL;
  }

  /**
   * Reads the character under the cursor without moving it.
   */
  private char charAt() {
    if (mCurrent >= mJson.length())
      throw new ExpressionParserException("Unexpected end of string.");

    return mJson.charAt(mCurrent);
  }

  private char charAt(char expected) {
    char c = charAt();
    if (c != expected) {
      throw new ExpressionParserException("Invalid Json expression.  Found '" + c + "'; Expected '" + expected + "'.");
    }
    return c;
  }

  /**
   * All output goes through these two wrappers so that mIgnoreText can suppress it.
   */
  private void emit(char c) {
    if(!mIgnoreText)
      mEmitter.emit(c);
  }

  private void emit(Token token) {
    if(!mIgnoreText)
      mEmitter.emit(token);
  }
}
