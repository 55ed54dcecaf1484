package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

/**
 * Defines methods to determine based on the buffered data if the given data is
 * more likely HTML then not.
 * 
 * Parsing criteria is very simple for speed.<br>
 * This class just keeps looking for special tags in the Html and ignores the
 * rest.
 * 
 * 
 */
public class EUMHtmlParser {
    /**
     * Each marker is exactly NUM_OF_CHARS (6) chars long, because arrayEquals compares whole
     * arrays against the 6-char window; a marker of any other length could never match.
     */
    static final char[] DOC_TYPE_BEGIN = "<!doct".toCharArray();
    static final char[] HTML_BEGIN = "<html ".toCharArray();
    static final char[] HTML_END = "</html".toCharArray();
    static final char[] BODY_BEGIN = "<body ".toCharArray();
    static final char[] BODY_END = "</body".toCharArray();
    static final char[] TABLE_START = "<table".toCharArray();
    static final char[] TABLE_END = "</tabl".toCharArray();
    static final char[] FORM_START = "<form ".toCharArray();
    static final char[] FORM_END = "</form".toCharArray();
    static final char[] INPUT_START = "<input".toCharArray();
    public String docType;
    private static final int NUM_OF_CHARS = 6;
    final char[] charSet = new char[NUM_OF_CHARS];
    final MyCharBuffer charBuffer = new MyCharBuffer();
    private boolean isHtml;
    private boolean firstFewLines = true;
    private int charsSniffed = 0;

    /**
     * Decides if a given char array is likely to be HTML data or not.
     * 
     * @param data
     *            The char array to be parsed
     */
    public void sniff(final char[] data) {
        charBuffer.reset(data, 0, data.length);
        charsSniffed = charsSniffed + data.length;
        sniff();
    }

    public void sniff(final char[] data, int offSet, int length) {
        charBuffer.reset(data, offSet, length);
        // The length is added minus the offset, so with offSet 10 and length 50 the count grows by
        // 40, not 50.
        charsSniffed = charsSniffed + (length - offSet);
        sniff();
    }

    /**
     * @param parseMe
     *            to be parsed
     * @param start
     *            offset of the sequence
     * @param end
     *            offset of the sequence
     */
    public void sniff(CharSequence parseMe, int start, int end) {
        charBuffer.reset(parseMe, start, end);
        // Here end is an exclusive index, so the count grows by end - start; sniffing from 3 to 9
        // adds 6.
        charsSniffed = charsSniffed + (end - start);
        sniff();
    }

    public int getParseLength() {
        return charsSniffed;
    }

    /**
     * Logic to decide what's HTML
     */
    private void sniff() {
        // The scan stops once HTML has been detected, and a window is only taken when 6 chars
        // remain, so fewer than 6 chars yield nothing and a marker split across two calls is not
        // seen.
        while (!isHtml() && charBuffer.hasNextSet()) {
            charBuffer.populateNextSet(charSet);
            // The window is lowercased in place so the lowercase markers match any case, for
            // example "<HTML " and "<Html ".
            toCharLowerCase(charSet);
            if (EUMHtmlParserHelper.arrayEquals(HTML_BEGIN, charSet)
                    || EUMHtmlParserHelper.arrayEquals(HTML_END, charSet)) {
                setHtml(true);
            } else if (EUMHtmlParserHelper.arrayEquals(TABLE_START, charSet)
                    || EUMHtmlParserHelper.arrayEquals(TABLE_END, charSet)
                    || EUMHtmlParserHelper.arrayEquals(FORM_START, charSet)
                    || EUMHtmlParserHelper.arrayEquals(FORM_END, charSet)
                    || EUMHtmlParserHelper.arrayEquals(INPUT_START, charSet)
                    || EUMHtmlParserHelper.arrayEquals(BODY_BEGIN, charSet)
                    || EUMHtmlParserHelper.arrayEquals(BODY_END, charSet)) {
                setHtml(true);
            } else if (firstFewLines && docType == null
                    && EUMHtmlParserHelper.arrayEquals(charSet, DOC_TYPE_BEGIN)) {
                // The doctype text is read from the raw buffer, not the lowercased window, so its
                // case is kept as written.
                String nextDocType = charBuffer.getStringUntilNext('>');
                // Only the all-upper and all-lower spellings followed by a space are accepted;
                // "!DocType html" is ignored.
                if(nextDocType.startsWith("!DOCTYPE ") || nextDocType.startsWith("!doctype ")){
                    // The leading '<' is prepended because the slice begins one char after it, at
                    // the '!'.
                    this.docType="<"+nextDocType;
                }
            } else {
                // A window holding a letter before any line break ends the leading section; after
                // that a doctype is no longer looked for.
                if (firstFewLines) {
                    for (char c1 : charSet) {
                        if (c1 == '\r' || c1 == '\n') {
                            break;
                        }
                        // The ranges 65-90 and 97-122 are the ASCII letters A-Z and a-z.
                        if (c1 >= 65 && c1 <= 90 || c1 >= 97 && c1 <= 122) {
                            // Looks like plain text
                            firstFewLines = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only ASCII uppercase letters are changed; every other char is left as is.
     */
    private void toCharLowerCase(char[] fiveChars) {
        for (int i = 0; i < fiveChars.length; i++) {
            char ch = fiveChars[i];
            if (ch >= 65 && ch <= 90) {
                // Found Uppercase
                fiveChars[i] = EUMHtmlParserHelper.toCharLowerCase(fiveChars[i]);
            }
        }
    }

    public boolean isHtml() {
        return isHtml;
    }

    public void setHtml(boolean isHtml) {
        this.isHtml = isHtml;
    }

    /**
     * This Class reads the char buffer in memory without modifying it, filling a
     * 6 char window that advances by one char per call, and can be reused.
     */
    public class MyCharBuffer {
        /**
         * currentIndex moves forward one char per window, so consecutive windows overlap by 5
         * chars.
         */
        int currentIndex = 0;
        /**
         * end is an exclusive index into the current source.
         */
        int end = 0;
        char[] charArray;
        CharSequence charSequence;

        public MyCharBuffer() {
        }

        public void reset(CharSequence parseMe, int start, int end) {
            this.currentIndex = start;
            this.end = end;
            this.charSequence = parseMe;
            charArray = null;
        }

        public void reset(char[] parseMe, int start, int end) {
            this.currentIndex = start;
            this.end = end;
            this.charArray = parseMe;
            this.charSequence = null;
        }

        /**
         * Fills the target with the next set of 6 characters in the buffer.
         * 
         * @return true if a source was set and the target was filled
         */
        public boolean populateNextSet(char[] fillTarget) {
            // A CharSequence source is checked before a char array; reset clears the other source
            // so only one is ever set.
            if (charSequence != null) {
                for (int i = 0; i < NUM_OF_CHARS; i++) {
                    // Nothing is bounds-checked here; callers must check hasNextSet first, or
                    // charAt or the array read fails past the end.
                    fillTarget[i] = charSequence.charAt(currentIndex + i);
                }
                currentIndex = currentIndex + 1;
                return true;
            } else if (charArray != null) {
                for (int i = 0; i < NUM_OF_CHARS; i++) {
                    fillTarget[i] = charArray[currentIndex + i];
                }
                currentIndex = currentIndex + 1;
                return true;
            }
            return false;
        }

        /**
         * @return true if at least 6 more chars remain before the end
         */
        public boolean hasNextSet() {
            // With currentIndex 0 and end 6, 0 + 5 < 6, so exactly one window remains.
            return currentIndex + NUM_OF_CHARS - 1 < end;
        }

        /**
         * @param terminateAt
         *            the char to stop at
         * @return the chars from the current index up to and including the
         *         terminating char, or up to the end
         */
        public String getStringUntilNext(char terminateAt) {

            // The loop reads from currentIndex, which already points one char past the window's
            // first char, so the result starts after the '<'.
            StringBuilder builder = new StringBuilder();
            char ch = 0;
            // If the terminator never appears, everything up to end is returned.
            for (int i = currentIndex; i < end; i++) {
                ch = charSequence != null ? charSequence.charAt(i) : charArray[i];
                builder.append(ch);
                if (ch == terminateAt) {
                    break;
                }

            }
            return builder.toString();
        }
    }
}
