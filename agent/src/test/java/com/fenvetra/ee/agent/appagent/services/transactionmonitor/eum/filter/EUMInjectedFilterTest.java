package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The watched writer of a page: printing a null string writes "null" as any writer does.
 */
class EUMInjectedFilterTest {

    @Test
    void aWatchedWriterPrintsANullString() {
        StringWriter out = new StringWriter();
        EUMInjectedFilter.MyPrintWriter writer = new EUMInjectedFilter().new MyPrintWriter(new PrintWriter(out));
        // A parser is attached and watching is on, so every print goes through the watched path.
        writer.htmlWatcher = new EUMHtmlParser();
        writer.watching = true;

        writer.print("<p>");
        writer.print((String) null);
        writer.println((String) null);
        writer.flush();

        // print and println of null each write "null", and println adds the platform line
        // separator.
        assertEquals("<p>nullnull" + System.lineSeparator(), out.toString());
    }
}
