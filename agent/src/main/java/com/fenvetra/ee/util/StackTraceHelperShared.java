package com.fenvetra.ee.util;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADStackTraceElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ADThrowable;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Formats stack data into the text layout of Throwable.printStackTrace, with a chosen separator in
 * place of line breaks.
 */
public class StackTraceHelperShared
{
    /**
     * Newline char
     */
    public final static char NEW_LINE = '\n';

    /**
     * Space char, the default separator between stack trace lines.
     */
    public final static char SPACE = ' ';

    /**
     * Tab Char
     */
    public final static char TAB = '\t';

    /**
     * Limit on number of lines written per throwable in a stack trace.
     */
    private static int STACK_TRACE_LINE_LIMIT = 200;

    /**
     * Returns a NameValuePair whose name holds the class names of the throwable and its causes, and whose value holds
     * the stack trace details.
     *
     * @param adThrowables the throwables to convert to a NameValuePair
     *
     * @return NameValuePair
     */
    public static NameValuePair getStackTraceNameValuePair(ADThrowable[] adThrowables)
    {
        NameValuePair nameValuePair = new NameValuePair("Error", "Error");
        // Null or empty input returns the default "Error"/"Error" pair.
        if (adThrowables != null && adThrowables.length > 0)
        {
            StringBuilder stackTraceDetails = new StringBuilder();
            StringBuilder stackTraceName = new StringBuilder();

            // The first element is the top throwable, and the rest are its causes in order. That
            // is why causesIndex starts at 1.
            fillInStackTrace(stackTraceDetails, stackTraceName, adThrowables[0], adThrowables[0].getAdStackTraceElements(),
                    adThrowables[0].getAdStackTraceElements().length, true, adThrowables, 1);

            // Each class name is followed by ':'. The trailing one is dropped, so two throwables
            // give "A:B", not "A:B:".
            if (stackTraceName.charAt(stackTraceName.length() - 1) == ':')
            {
                StringOperations.setLength(stackTraceName, stackTraceName.length() - 1);
            }

            nameValuePair.setName(stackTraceName.toString());
            nameValuePair.setValue(stackTraceDetails.toString());
        }

        return nameValuePair;
    }

    /**
     * Append {@link #fillInStackTrace(StringBuilder, StringBuilder, ADThrowable, ADStackTraceElement[], int, boolean, ADThrowable[], int,
     * char)} with SEPARATOR as SPACE.
     */
    public static void fillInStackTrace(StringBuilder stackTraceDetails,
                                        StringBuilder stackTraceName,
                                        ADThrowable adThrowable,
                                        ADStackTraceElement[] adStackTraceElements,
                                        int traceLength,
                                        boolean truncated,
                                        ADThrowable[] causes,
                                        int causesIndex)
    {
        fillInStackTrace(stackTraceDetails, stackTraceName, adThrowable, adStackTraceElements, traceLength, truncated,
                causes, causesIndex, SPACE);
    }

    /**
     * Fills a provided StringBuilder which will hold the stack trace. This method iterates through all the nested stack
     * traces of the provided throwable and writes their details.
     *
     * @param stackTraceDetails StringBuilder in which to write details of the stack trace.
     * @param stackTraceName    StringBuilder in which to write the class names of the throwable and its causes; may be
     *                          null.
     * @param adThrowable       Throwable for which this method writes stack trace details .
     * @param adStackTraceElements
     * @param traceLength
     * @param truncated         Boolean that determines whether the lines written for the causes are limited by
     *                          traceLength.
     * @param causes
     * @param causesIndex
     */
    protected static void fillInStackTrace(StringBuilder stackTraceDetails,
                                           StringBuilder stackTraceName,
                                           ADThrowable adThrowable,
                                           ADStackTraceElement[] adStackTraceElements,
                                           int traceLength,
                                           boolean truncated,
                                           ADThrowable[] causes,
                                           int causesIndex,
                                           final char SEPARATOR)
    {
        try
        {
            stackTraceDetails.append(adThrowable.getClassName()).append(":").append(SEPARATOR);
            if (stackTraceName != null)
            {
                stackTraceName.append(adThrowable.getClassName()).append(":");
            }
        }
        catch (Throwable e)
        {
            // If reading the class name throws, the Java class name of the ADThrowable object is
            // written instead. No name is added to stackTraceName.
            stackTraceDetails.append(ReflectionUtilityCommon.getName(adThrowable.getClass())).append(SEPARATOR);
        }

        // Clamps traceLength so the loop never indexes past the array.
        if (adStackTraceElements.length < traceLength)
        {
            traceLength = adStackTraceElements.length;
        }

        int count = 0;

        for (int i = 0; i < traceLength; i++)
        {
            stackTraceDetails.append("at ");
            appendTraceElement(adStackTraceElements[i], stackTraceDetails, SEPARATOR);
            // count is compared before it is incremented, so the note is added after frame 201. It
            // reports traceLength - 1 remaining, not the frames actually skipped.
            if (count++ >= STACK_TRACE_LINE_LIMIT)
            {
                appendStackLinesLimitReached(stackTraceDetails, traceLength - 1, SEPARATOR);
                break;
            }
        }

        // A null cause stops the chain. Any entries after it are ignored.
        if (causesIndex < causes.length)
        {
            ADThrowable ourCause = causes[causesIndex];
            if (ourCause != null)
            {
                appendStackTraceAsCause(stackTraceDetails, stackTraceName, adStackTraceElements, ourCause, traceLength,
                        truncated, causes, causesIndex + 1, SEPARATOR);
            }
        }
    }

    private static void appendStackLinesLimitReached(StringBuilder stackTraceDetails, int remaining, final char SEPARATOR)
    {
        stackTraceDetails
                .append(remaining)
                .append(" more lines truncated. ")
                .append("stack-trace-line-limit (")
                .append(STACK_TRACE_LINE_LIMIT)
                .append(") reached.")
                .append(SEPARATOR);
    }

    /**
     * Appends the stack trace details of the cause for an exception and also does the name.
     */
    private static void appendStackTraceAsCause(StringBuilder stackTraceDetails,
                                                StringBuilder stackTraceName,
                                                ADStackTraceElement[] causedTrace,
                                                ADThrowable parentThrowable,
                                                int traceLength,
                                                boolean truncated,
                                                ADThrowable[] causes,
                                                int causesIndex, final char SEPARATOR)
    {
        ADStackTraceElement[] parentStackTraceElements = parentThrowable.getAdStackTraceElements();
        // Compute number of frames in common between this and our cause
        int m = parentStackTraceElements.length - 1;
        int n = causedTrace.length - 1;
        while (m >= 0 && n >= 0 && parentStackTraceElements[m].equals(causedTrace[n]))
        {
            m--;
            n--;
        }
        int framesInCommon = parentStackTraceElements.length - 1 - m;

        stackTraceDetails.append("Caused by: ").append(parentThrowable.getClassName()).append(SEPARATOR);

        if (stackTraceName != null)
        {
            stackTraceName.append(parentThrowable.getClassName()).append(":");
        }

        // With truncation on, the cause's frames are limited to about traceLength. Note that
        // traceLength here is the clamped length of the top trace.
        if (truncated && m > traceLength)
        {
            m = traceLength - 1;
        }

        int count = 0;
        for (int i = 0; i <= m; i++)
        {
            // With the SPACE separator the indent is a space. With any other separator, cause
            // frames are indented with a tab.
            stackTraceDetails.append(SEPARATOR == SPACE ? SPACE : TAB).append("at ");
            appendTraceElement(parentStackTraceElements[i], stackTraceDetails, SEPARATOR);
            if (count++ >= STACK_TRACE_LINE_LIMIT)
            {
                appendStackLinesLimitReached(stackTraceDetails, m - 1, SEPARATOR);
                break;
            }
        }

        if (framesInCommon != 0)
        {
            stackTraceDetails.append(SEPARATOR == SPACE ? SPACE : TAB);
            stackTraceDetails.append("... ").append(framesInCommon);
            stackTraceDetails.append(" more")
                    .append(SEPARATOR);
        }

        if (causesIndex < causes.length)
        {
            ADThrowable cause = causes[causesIndex];
            if (cause != null)
            {
                // Recurses down the cause chain. Each cause is compared with the trace of the
                // cause before it, not with the top throwable.
                appendStackTraceAsCause(stackTraceDetails, stackTraceName, parentStackTraceElements, cause, traceLength,
                        truncated, causes, causesIndex + 1, SEPARATOR);
            }
        }
    }

    /**
     * Writes the details of a StackTraceElement to the stackTraceDetails Buffer.
     *
     * @param adStackTraceElement the TraceElement to write to stack
     * @param stackTraceDetails
     */
    private static void appendTraceElement(ADStackTraceElement adStackTraceElement, StringBuilder stackTraceDetails, final char SEPARATOR)
    {
        String fileName = adStackTraceElement.getFileName();
        int lineNumber = adStackTraceElement.getLineNumber();

        // Matches StackTraceElement.toString: "(file:line)" when the line is non-negative,
        // "(file)" when only the file is known, and "(Unknown Source)" otherwise.
        stackTraceDetails.append(adStackTraceElement.getClassName()).append('.')
                .append(adStackTraceElement.getMethodName())
                .append(fileName != null && lineNumber >= 0 ?
                        "(" + fileName + ":" + lineNumber + ")" :
                        fileName != null ?
                                "(" + fileName + ")" :
                                "(Unknown Source)")
                .append(SEPARATOR);
    }
}
