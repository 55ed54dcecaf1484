/*
 * Exercises the filter's writer and response wrappers directly. One test prints null strings
 * through a writer with HTML watching on. The other writes UTF-8 bytes to the output stream after
 * the page writer was taken, then reads the text the writer received.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The watched writer of a page: printing a null string writes "null" as any writer does. The
 * output stream taken after the writer decodes its bytes with the response encoding.
 */
class EUMInjectedFilterTest {

    @Test
    void aWatchedWriterPrintsANullString() {
        StringWriter out = new StringWriter();
        EUMInjectedFilter.MyPrintWriter writer = new EUMInjectedFilter().new MyPrintWriter(new PrintWriter(out));
        writer.htmlWatcher = new EUMHtmlParser();
        writer.watching = true;

        writer.print("<p>");
        writer.print((String) null);
        writer.println((String) null);
        writer.flush();

        // print(null) writes null, and println(null) writes null followed by the platform line
        // separator.
        assertEquals("<p>nullnull" + System.lineSeparator(), out.toString());
    }

    @Test
    void bytesWrittenAfterTheWriterWasTakenAreDecodedWithTheResponseEncoding() throws Exception {
        StringWriter out = new StringWriter();
        PrintWriter pageWriter = new PrintWriter(out);
        // The proxy answers getWriter with the page writer and getCharacterEncoding with UTF-8,
        // and every other method returns null.
        HttpServletResponse page = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (p, m, a) -> m.getName().equals("getWriter") ? pageWriter
                        : m.getName().equals("getCharacterEncoding") ? "UTF-8" : null);
        EUMInjectedFilter.MyHttpServletResponse response = new EUMInjectedFilter().new MyHttpServletResponse(page);

        PrintWriter writer = response.getWriter();
        // In UTF-8 é takes two bytes and € three, so decoding with a single-byte charset would not
        // give back the expected text.
        response.getOutputStream().write("caf\u00e9 \u20ac".getBytes(StandardCharsets.UTF_8));
        writer.flush();

        assertEquals("caf\u00e9 \u20ac", out.toString());
    }
}
