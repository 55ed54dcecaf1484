/*
 * Base for the SQL and request tokenizers. It copies the input into a char array, upper-cased by
 * default, and marks the current token as the window tokenPos to tokenPos + tokenLength.
 * Subclasses move that window in nextToken; findNext loops over nextToken until a match. The
 * character tests (isMember, isNumeric, matches) all look at positions relative to tokenPos.
 * tokenToString and tokenToInt read the current window, so they are only meaningful after
 * nextToken has returned true.
 */
package com.fenvetra.ee.util.sql;

public abstract class BaseTokenizer
{   
    /**
     * Only these four characters count as whitespace; a form feed, for example, does not.
     */
    protected static final char[] WHITESPACE = new char[] {'\t', '\r','\n',' '};
    public static final char SINGLE_QUOTE = '\'';
    public static final char DOUBLE_QUOTE = '\"';
    protected static final char[] SINGLE_QUOTE_ARRAY = new char[] {SINGLE_QUOTE};
    protected static final char[] DOUBLE_QUOTE_ARRAY = new char[] {DOUBLE_QUOTE};
    public static final char ESCAPE_CHAR = '\\';

    /**
     * Shared state: the text, its length, and the start and length of the current token window,
     * which subclasses update.
     */
    protected char[] fullArray = null;
    protected int fullLength;
    protected int tokenPos;
    protected int tokenLength;
    private boolean convertToUpperCase;
    
    public BaseTokenizer(String newStr)
    {
    	this(newStr, true);
    }

    /**
     * A null input is treated as empty, so every method works on a zero-length array and isEOF is
     * true at once.
     */
    public BaseTokenizer(String newStr, boolean convertToUpperCase)
    {
        if (newStr == null) {
            newStr = "";
        }
        this.convertToUpperCase = convertToUpperCase;
        setStr( newStr );
    }

    private void setStr( String newStr )
    {
    	if (convertToUpperCase){
    		fullArray = newStr.toUpperCase().toCharArray();
    	} else 
    	{
    		fullArray = newStr.toCharArray();
    	}
        fullLength = fullArray.length;
        reset();
    }

    public char getChar() 
    {
        return getChar(0);
    }

    public char getChar(int offset) 
    {
        // Past the end this returns char 0 rather than throwing, so look-ahead such as getChar(1)
        // on the last character is harmless.
        return (tokenPos + offset < fullLength) ? fullArray[tokenPos + offset] : (char) 0;
    }

    // Checks if the text at the current position starts with the given sequence
    public boolean matches(char[] chars) 
    {
        // A sequence that would run past the end never matches; an empty array always does.
        if (tokenPos + chars.length > fullLength) {
            return false;
        }
        int pos = 0;
        for (char curChar: chars) 
        {
            if (fullArray[tokenPos + pos] != curChar) {
                return false;
            }
            pos++;
        }
        return true;
    }

    // sets tokenPos and tokenLength to the next token
    // returns true if a token is found; false otherwise
    public abstract boolean nextToken();
    
    /**
     * Consumes tokens: when the loop stops, the window sits on the match, or at the end of the
     * input when false is returned.
     */
    public boolean findNext(char[] chars )
    {
        while (nextToken())
        {
            if (isMatch(chars))
            {
                return true;
            }
        }
        return false;
    }
    
    public boolean findNext( char chr )
    {
        while (nextToken())
        {
            if (isMatch(chr))
            {
                return true;
            }
        }
        return false;
    }


    public boolean isEOF() 
    {
        if (tokenPos >= fullLength)
        {
            return true;
        }
        return false;
    }
    
    public boolean isMatch(char chr )
    {
        if (getChar() == chr)
        {
            return true;
        }
        return false;
    }

    public boolean isMatch(char[] chars )
    {
        if (matches(chars))
        {
            return true;
        }
        return false;
    }

    /**
     * A matching character preceded by a backslash is not counted, so in the text \' the quote at
     * index 1 makes isSingleQuote false.
     */
    public boolean isMember( char[] members )
    {
        for (int pos = 0 ; pos < members.length ; pos++)
        {
            char current = getChar();
            if (current == members[pos])
            {
                // At position 0 there is no previous character to check.
                if (tokenPos != 0)
                {
                    char previous = getChar(-1);
                    if (previous == ESCAPE_CHAR)
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public boolean isQuote()
    {
        return (isSingleQuote() || isDoubleQuote());
    }

    public boolean isSingleQuote()
    {
        return isMember(SINGLE_QUOTE_ARRAY);
    }

    public boolean isDoubleQuote()
    {
        return isMember(DOUBLE_QUOTE_ARRAY);
    }

    // a simple character match, nothing else
    public boolean isNumeric( int offset )
    {
        if (getChar(offset) >= (int) '0' && getChar(offset) <= (int) '9')
        {
            return true;
        }
        return false;
    }
    
    // a character match including negatives, decimals etc.
    public boolean isFullNumeric( int offset )
    {
        // Exponents are recognised only as uppercase 'E', which suits the default upper-cased
        // input.
        if (getChar(offset) >= (int) '0' && getChar(offset) <= (int) '9')
        {
            return true;
        }
        else if (getChar(offset) == (int) '-')
        {
            return true;
        }
        else if (getChar(offset) == (int) '.')
        {
            return true;
        }
        else if (getChar(offset) == (int) 'E')
        {
            return true;
        }
        return false;
    }
    
    // more complicated number analysis.  Looks at the current character and the one after it
    public boolean isNumeric()
    {
        if ( isEOF() )
        {
            return false;
        }
        if ( isNumeric(0) )
        {
            return true;
        }
        // A sign, point or 'E' counts only when a digit follows: "-5" and ".5" are numeric, a lone
        // "-" at the end or "-x" is not.
        if ( getChar() == '-' || getChar() == '.' || getChar() == 'E')
        {
            if (tokenPos + 1 >= fullLength)
            {
                return false;
            }
            if (isNumeric(1))
            {
                return true;
            }
        }
        return false;
    }
    
    public void reset()
    {
        tokenPos = 0;
        tokenLength = 0;
    }

    // converts token to int, dropping any decimal values
    public int tokenToInt() 
    {
        return tokenToInt(0);
    }

    /**
     * Digits are folded left to right and stop at the first '.': for token "42.9", result goes 4,
     * then 42, and 42 is returned. The offset skips leading characters, so offset 1 on "-7" gives
     * 7.
     */
    public int tokenToInt(int offset) 
    {
        int result = 0;
        char curChar = 0;
        for (int pos = offset ; pos < tokenLength ; pos++)
        {
            curChar = fullArray[tokenPos + pos];
            if (curChar == (int) '.') 
            {
                return result;
            }
            result *= 10;
            result += curChar - '0';
        }
        return result;
    }
    
    public String tokenToString()
    {
        char[] tmpChar = new char[tokenLength];
        System.arraycopy(fullArray, tokenPos, tmpChar, 0, tokenLength);
        return new String(tmpChar);
    }

    public String toString()
    {
        return new String(fullArray);
    }


}
