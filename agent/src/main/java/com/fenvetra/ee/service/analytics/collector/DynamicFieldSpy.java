package com.fenvetra.ee.service.analytics.collector;

import com.fenvetra.ee.service.analytics.collector.limiter.CharSequenceSizeLimiter;

/**
 * Base of the spies that write fields of one analytics record into a shared StringBuilder as JSON.
 * Strings are quoted and escaped; numbers and booleans are written bare; null becomes JSON null.
 * The size limited variants cut long text at the offset the limiter gives.
 */
public abstract class DynamicFieldSpy {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    final CharSequenceSizeLimiter sizeLimiter;

    protected DynamicFieldSpy(CharSequenceSizeLimiter sizeLimiter) {
        this.sizeLimiter = sizeLimiter;
    }

    /**
     * Starts a new field of the current JSON object: a comma when a field is already there, nothing
     * right after the object's opening brace.
     */
    void appendArrayElement(StringBuilder sb) {
        // An empty builder gets no separator, so the first field of the record needs no special
        // case.
        int length = sb.length();
        if (length == 0) {
            return;
        }
        char last = sb.charAt(length - 1);
        if (last != '{' && last != '[' && last != ',') {
            sb.append(',');
        }
    }

    /**
     * Appends the value without a size limit.
     */
    void appendNullable(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Boolean) {
            sb.append(((Boolean) value).booleanValue());
        } else if (value instanceof Number) {
            appendNumber(sb, (Number) value);
        } else {
            escapeAndAppendNullable(sb, value.toString());
        }
    }

    /**
     * Appends the text as a quoted JSON string, or null.
     */
    void escapeAndAppendNullable(StringBuilder sb, String value) {
        if (value == null) {
            sb.append("null");
        } else {
            appendEscaped(sb, value, 0, value.length());
        }
    }

    /**
     * Appends the value; text longer than the limiter allows is cut.
     */
    void appendSizeLimitedNullable(StringBuilder sb, Object value) {
        // Only text goes through the limiter; null, booleans and numbers are never cut.
        if (value == null || value instanceof Boolean || value instanceof Number) {
            appendNullable(sb, value);
        } else {
            String text = value.toString();
            abbreviateAndAppendNullable(sb, text, 0, text.length());
        }
    }

    /**
     * Appends the characters from startInclusive to endExclusive as a quoted JSON string, cut where
     * the limiter says the range is too long.
     */
    void abbreviateAndAppendNullable(StringBuilder sb, String value, int startInclusive, int endExclusive) {
        if (value == null) {
            sb.append("null");
            return;
        }
        // An empty or reversed range writes "" without asking the limiter.
        if (startInclusive >= endExclusive) {
            sb.append("\"\"");
            return;
        }
        // A result of -1 means the range fits; any other value is the exclusive end of the cut. A
        // limiter returning 100 for the range 0 to 300 writes characters 0 to 99.
        int limitedOffset = sizeLimiter.getSizeLimitedOffset(value, startInclusive, endExclusive);
        appendEscaped(sb, value, startInclusive, limitedOffset == -1 ? endExclusive : limitedOffset);
    }

    /**
     * JSON has no NaN or infinities, so those are written as strings.
     */
    private static void appendNumber(StringBuilder sb, Number number) {
        // Number types other than Double and Float, such as BigDecimal, are written through their
        // toString.
        if ((number instanceof Double && (((Double) number).isNaN() || ((Double) number).isInfinite()))
                || (number instanceof Float && (((Float) number).isNaN() || ((Float) number).isInfinite()))) {
            sb.append('"').append(number).append('"');
        } else {
            sb.append(number);
        }
    }

    /**
     * end is exclusive. The quotes are added here, so callers pass the raw text.
     */
    private static void appendEscaped(StringBuilder sb, CharSequence value, int start, int end) {
        sb.append('"');
        for (int i = start; i < end; i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append("\\u").append(HEX[(c >> 12) & 0xF]).append(HEX[(c >> 8) & 0xF])
                                .append(HEX[(c >> 4) & 0xF]).append(HEX[c & 0xF]);
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
