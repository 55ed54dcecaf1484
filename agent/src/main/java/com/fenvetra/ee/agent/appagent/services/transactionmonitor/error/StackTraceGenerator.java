/*
 * Keeps one process-wide line limit, at least 200, that caps both how many frames
 * LightweightThrowable captures and how many frames are printed. getExceptionString flattens a
 * live Throwable and its causes into one line joined by " caused by ". fillInStackTrace writes a
 * LightweightThrowable in the JDK printStackTrace layout. It names each cause and folds the bottom
 * frames that cause shares with its enclosing trace into "... n more".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class StackTraceGenerator {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.StackTraceGenerator");

    public static final char NEW_LINE = '\n';

    private static final int DEFAULT_DETAIL_LINES_LIMIT = 200;
    /**
     * Equal to the default, so the limit can be raised but never lowered below 200.
     */
    private static final int MIN_DETAIL_LINES_LIMIT = 200;


    /**
     * volatile so that a value stored by the setter is seen by threads that build and print
     * traces.
     */
    private volatile int stackTraceLineLimit = DEFAULT_DETAIL_LINES_LIMIT;

    private static final StackTraceGenerator instance = new StackTraceGenerator();

    private StackTraceGenerator() {
    }

    public static StackTraceGenerator getInstance() {
        return instance;
    }

    /**
     * e.g. 50 stores 200, and the log line notes the requested value and the minimum; 500 stores
     * 500.
     */
    public void setStackTraceLineLimit(int value) {
        stackTraceLineLimit = value >= MIN_DETAIL_LINES_LIMIT ? value : MIN_DETAIL_LINES_LIMIT;

        StringBuilder sb = new StringBuilder();

        sb.append("Stack trace line limit set to: ").append(stackTraceLineLimit);
        if (value < MIN_DETAIL_LINES_LIMIT) {
            sb.append(" (").append("stack-trace-line-limit")
                    .append(" property is set to ").append(value)
                    .append(", but minimum value is ").append(MIN_DETAIL_LINES_LIMIT)
                    .append(".)");
        }

        logger.info(sb.toString());
    }

    public int getStackTraceLineLimit() {
        return stackTraceLineLimit;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    public StringBuilder getExceptionString(Throwable t) {
        final StringBuilder sb = new StringBuilder();

        sb.append(t);

        Throwable cause = t.getCause();

        appendCauseMessage(cause, sb);

        return sb;
    }

    /**
     * Recurses once per cause, so A caused by B caused by C gives A's text, then " caused by " and
     * B, then " caused by " and C.
     */
    private void appendCauseMessage(Throwable t, StringBuilder sb) {


        if (t != null) {
            sb.append(" caused by ").append(t);

            Throwable cause = t.getCause();
            appendCauseMessage(cause, sb);
        }
    }

    /**
     * Frames for the top level come from the trace argument, not from t.getTrace(); causes are
     * printed from their own captured traces.
     */
    public void fillInStackTrace(StringBuilder sb, LightweightThrowable t, StackTraceElement[] trace, boolean truncated) {

        // In truncated mode only the top two frames are printed
        int traceLength = truncated ? 2 : trace.length;

        sb.append(t.getFullyQualifiedName())
                .append(NEW_LINE);


        try {
            sb.append(t.getMessage()).append(NEW_LINE);
        } catch (Throwable e) {
            sb.append("Failed to get error message");
        }

        // Lowers truncated mode's 2 when the trace has only 0 or 1 frames.
        if (trace.length < traceLength) {
            traceLength = trace.length;
        }

        int count = 0;
        for (int i = 0; i < traceLength; i++) {
            StackTraceElement traceElem = trace[i];

            sb.append('\t').append("at ");
            appendTraceElement(traceElem, sb);

            // The check follows the append, so with the limit at 200 frame 201 is still printed
            // before the limit notice ends the loop.
            if (count++ >= stackTraceLineLimit) {
                appendStackLinesLimitReached(sb, traceLength-1);
                break;
            }
        }
        LightweightThrowable ourCause = t.getCause();
        if (ourCause != null) {
            // Passes this trace so that the cause's shared bottom frames are counted against it.
            printStackTraceAsCause(sb, trace, ourCause, traceLength, truncated);
        }
    }

    /*
    * Prints the cause's stack trace, omitting the bottom frames it has in common with the enclosing trace.
    */
    private void printStackTraceAsCause(StringBuilder sb, StackTraceElement[] causedTrace, LightweightThrowable me, int traceLength, boolean truncated) {

        StackTraceElement[] ourTrace = me.getTrace();

        // Find the frames shared with the enclosing trace, starting from the bottom
        int m = ourTrace.length - 1;
        int n = causedTrace.length - 1;
        // Walks up from the bottom while frames match. e.g. if a 5-frame cause's last 3 frames
        // equal the enclosing trace's last 3, m ends at 1: frames 0 and 1 are printed, then "... 3
        // more".
        while (m >= 0 && n >= 0 && ourTrace[m].equals(causedTrace[n])) {
            m--;
            n--;
        }
        int framesInCommon = ourTrace.length - 1 - m;
        sb.append("Caused by: ").append(me).append(NEW_LINE);

        // In truncated mode, a cause with more unshared frames than the enclosing traceLength is
        // cut to print frames only up to index traceLength - 1.
        if (truncated && m > traceLength) {
            m = traceLength - 1;
        }
        int count = 0;
        for (int i = 0; i <= m; i++) {
            sb.append('\t').append("at ");
            appendTraceElement(ourTrace[i], sb);
            if (count++ >= stackTraceLineLimit) {
                appendStackLinesLimitReached(sb, m - 1);
                break;
            }
        }

        if (framesInCommon != 0)
            sb.append("\t... ").append(framesInCommon).append(" more")
                    .append(NEW_LINE);

        LightweightThrowable ourCause = me.getCause();
        // This cause's trace becomes the enclosing trace for the next level down.
        if (ourCause != null)
            printStackTraceAsCause(sb, ourTrace, ourCause, traceLength, truncated);
    }

    private void appendStackLinesLimitReached(StringBuilder sb, int traceLength) {
        // The number passed in is printed as given, as the count of lines left out.
        sb.append(traceLength)
                .append(" more lines truncated. ")
                .append("stack-trace-line-limit").append(" (").append(stackTraceLineLimit)
                .append(") reached.")
                .append(NEW_LINE);
    }

    /**
     * Formats a frame like com.a.B.run(B.java:42), or (B.java) when the line is negative, (Unknown
     * Source) when there is no file, or (Native Method); each frame ends with a newline.
     */
    private StringBuilder appendTraceElement(StackTraceElement te, StringBuilder sb) {
        final String fileName = te.getFileName();
        final int lineNumber = te.getLineNumber();
        sb.append(te.getClassName()).append('.').append(te.getMethodName()).append(
                te.isNativeMethod() ? "(Native Method)" :
                        (fileName != null && lineNumber >= 0 ?
                                "(" + fileName + ":" + lineNumber + ")" :
                                (fileName != null ? "(" + fileName + ")" : "(Unknown Source)")))
                .append(NEW_LINE);
        return sb;
    }
}
