/*
 * A servlet filter and response wrappers that pass everything a servlet writes on to the real
 * response while feeding the written characters to an EUMHtmlParser. Each wrapper owns an
 * OutputDelegate, which holds at most one wrapped stream and one wrapped writer and attaches a
 * parser to each of them once watch is called. Whichever of getOutputStream or getWriter is called
 * second is built on top of the first, so both views reach the same container output. A stream
 * opened after a writer decodes its bytes into that writer using the response encoding. isHtml and
 * getDocType then report what the parsers found.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 
 * A Filter that passes requests on, with response wrappers that watch the
 * written output for HTML.
 * 
 */
public class EUMInjectedFilter implements Filter {

    // no Html Check against static content
    static final String[] IGNORED_FILE_EXTENSIONS = { ".gif", ".js", ".ico",
            ".css", ".jpg", ".png", ".css", ".jpeg", ".xml" };

    /**
     * The match is a case-sensitive suffix test, so "/img/a.gif" returns true while "/img/a.GIF"
     * returns false. A null uri throws NullPointerException.
     */
    public static boolean filterContent(String uri) {
        for (String extn : IGNORED_FILE_EXTENSIONS) {
            if (uri.endsWith(extn)) {
                return true;
            }
        }
        return false;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest req, ServletResponse rsp,
            FilterChain chain) throws IOException, ServletException {

        // The request and response go to the next element of the chain exactly as they were
        // received.
        chain.doFilter(req, rsp);
    }

    public void destroy() {

    }

    /**
     * Each override forwards the call to the wrapped writer or stream first. Then, while watching
     * is set and no HTML has been seen yet, it hands the same characters to htmlWatcher. Once
     * isHtml turns true, later writes are no longer scanned.
     */
    public class MyPrintWriter extends PrintWriter {
        EUMHtmlParser htmlWatcher;
        /**
         * htmlWatcher stays null until OutputDelegate.watch sets it together with watching, so
         * every sniff call tests watching first.
         */
        boolean watching;

        public MyPrintWriter(PrintWriter originalWriter) {
            super(originalWriter);
        }

        public MyPrintWriter(MyServletOutputStream stream) {
            super(stream);

        }

        @Override
        public void write(char[] buf, int off, int len) {
            super.write(buf, off, len);
            if (watching && !htmlWatcher.isHtml()) {
                // The parser's three-argument char[] sniff takes an end index, so off + len is
                // passed. With off 10 and len 20, it scans indexes 10 to 29 and adds 20 to its
                // count.
                htmlWatcher.sniff(buf, off, off + len);
            }
        }

        @Override
        public void write(char[] buf) {
            super.write(buf);
            if (watching && !htmlWatcher.isHtml()) {
                htmlWatcher.sniff(buf);
            }
        }

        @Override
        public void write(String s, int off, int len) {
            super.write(s, off, len);
            if (watching && !htmlWatcher.isHtml()) {
                // The same end-index conversion applies to a String, which the parser reads as a
                // CharSequence.
                htmlWatcher.sniff(s, off, off + len);
            }
        }

        @Override
        public void write(String s) {
            super.write(s);
            if (watching && !htmlWatcher.isHtml()) {
                htmlWatcher.sniff(s, 0, s.length());
            }
        }

        @Override
        public void print(char[] s) {
            super.print(s);
            if (watching && !htmlWatcher.isHtml()) {
                htmlWatcher.sniff(s);
            }
        }

        @Override
        public void print(String s) {
            super.print(s);
            // s.length() would throw on a null String, which PrintWriter itself accepts and
            // prints.
            if (watching && !htmlWatcher.isHtml() && s != null) {

                htmlWatcher.sniff(s, 0, s.length());
            }
        }

        @Override
        public void println(char[] x) {
            super.println(x);
            if (watching && !htmlWatcher.isHtml()) {
                htmlWatcher.sniff(x);
            }
        }

        @Override
        public void println(String x) {
            super.println(x);
            if (watching && !htmlWatcher.isHtml() && x != null) {
                htmlWatcher.sniff(x, 0, x.length());
            }
        }

        @Override
        public PrintWriter append(CharSequence csq) {
            try {
                // The sniff runs in finally, after super.append has already written csq and
                // produced the value to return.
                return super.append(csq);
            } finally {
                if (watching && !htmlWatcher.isHtml() && csq != null) {
                    htmlWatcher.sniff(csq, 0, csq.length());
                }
            }

        }

        @Override
        public PrintWriter append(CharSequence csq, int start, int end) {
            try {
                return super.append(csq, start, end);
            } finally {
                if (watching && !htmlWatcher.isHtml()) {
                    // Here start and end are already the indexes the parser expects.
                    htmlWatcher.sniff(csq, start, end);
                }
            }
        }
    }

    /**
     * Each byte is sent either to a wrapped container stream or, after decoding, to a writer. Only
     * the overridden print and println of a String feed htmlWatcher; raw byte writes are not
     * scanned here.
     */
    public class MyServletOutputStream extends ServletOutputStream {
        final ServletOutputStream delegate;
        private final PrintWriter wDelegate;
        // Decodes the bytes for the writer delegate; bytes of a character not yet complete wait
        // in pending.
        private final CharsetDecoder decoder;
        /**
         * Both buffers are emptied on every byte: compact keeps only the undecoded tail in
         * pending, and decoded is cleared once its characters are written.
         */
        private final ByteBuffer pending = ByteBuffer.allocate(16);
        private final CharBuffer decoded = CharBuffer.allocate(16);
        EUMHtmlParser htmlWatcher;
        boolean watching;

        MyServletOutputStream(ServletOutputStream delegate) {
            this.delegate = delegate;
            wDelegate = null;
            decoder = null;
        }

        public MyServletOutputStream(PrintWriter writerDelegate, String encoding) {
            this.wDelegate = writerDelegate;
            delegate = null;
            decoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }

        @Override
        public void write(int b) throws IOException {
            // Each byte goes to whichever delegate was given; the constructors set exactly one of
            // them. The writer gets the characters decoded with the response encoding.
            if (wDelegate != null) {
                pending.put((byte) b);
                // flip switches pending to reading the bytes stored so far.
                pending.flip();
                // Decoding with endOfInput false leaves an incomplete character in pending. In
                // UTF-8, byte 0xC3 alone yields no character and stays behind; the next byte 0xA9
                // completes it, so one char reaches the writer.
                decoder.decode(pending, decoded, false);
                // compact moves the undecoded bytes to the front and reopens the buffer for the
                // next put.
                pending.compact();
                wDelegate.write(decoded.array(), 0, decoded.position());
                decoded.clear();
            }
            if (delegate != null) {
                delegate.write(b);
            }

        }

        @Override
        public void println(String x) throws IOException {
            // super.println sends the text through this stream's writes first; the watcher then
            // scans it as characters.
            super.println(x);
            if (watching && x != null) {
                htmlWatcher.sniff(x, 0, x.length());
            }
        }

        @Override
        public void print(String x) throws IOException {
            super.print(x);
            if (watching && x != null) {
                htmlWatcher.sniff(x, 0, x.length());
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            // OutputStream's default implementation passes each byte to write(int), so array
            // writes take the same delegate and decoding path.
            super.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            super.write(b, off, len);
        }

        // Non-blocking output (Servlet 3.1) is the wrapped stream's; a writer delegate is always ready.
        public boolean isReady() {
            return delegate == null || delegate.isReady();
        }

        /**
         * With a writer delegate, the listener is not registered anywhere, while isReady keeps
         * returning true.
         */
        public void setWriteListener(javax.servlet.WriteListener writeListener) {
            if (delegate != null) {
                delegate.setWriteListener(writeListener);
            }
        }
    }

    /**
     * This is the state shared by one response wrapper: the stream and writer it has handed out,
     * and whether HTML watching has started for them.
     */
    public class OutputDelegate {
        MyServletOutputStream outputStream;
        MyPrintWriter writer;
        private String encoding;
        private boolean watching = false;
        private long btId;

        /**
         * Returns the doctype from the stream side if that side has a parser, otherwise the writer
         * side's. It is null until a doctype declaration has been captured.
         */
        public String getDocType() {
            if (watching) {
                if (outputStream != null && outputStream.htmlWatcher != null) {
                    return outputStream.htmlWatcher.docType;
                }
                if (writer != null && writer.htmlWatcher != null) {
                    return writer.htmlWatcher.docType;
                }
            }
            return null;
        }

        public boolean isHtml() {
            // True only after watch has run with a supported encoding, and when either side's
            // parser has matched an HTML tag.
            return watching && supportedEncoding()
                    && ((outputStream != null && outputStream.htmlWatcher.isHtml()) || (writer != null && writer.htmlWatcher.isHtml()));
        }

        private boolean supportedEncoding() {
            // A null encoding counts as supported; any encoding containing "zip", such as "gzip",
            // does not.
            return encoding == null || !encoding.contains("zip");
        }

        public void sniffHeader(String name, String value) {
        }

        public void contentLengthSet(int len) {
        }

        public void watch(boolean b, long btId){
        	this.btId = btId;
        	watch(b);
        }
        
        private void watch(boolean b) {
            // With an unsupported encoding, no parser is attached and the delegate's own flag
            // keeps its old value.
            if (encoding != null && !supportedEncoding()) {
                return;
            }
            // A parser is created only for a side that has none. Calling watch again therefore
            // keeps each parser with its state and leaves that side's watching flag unchanged.
            if (outputStream != null && outputStream.htmlWatcher == null) {
                outputStream.htmlWatcher = new EUMHtmlParser();
                outputStream.watching = b;
            }
            if (writer != null && writer.htmlWatcher == null) {
                writer.htmlWatcher = new EUMHtmlParser();
                writer.watching = b;
            }
            // The delegate flag turns true even when b is false, so setWriter and setOutputStream
            // later call watch(true) for a side added afterwards.
            this.watching = true;

        }

        public boolean isWatching() {
            return watching;
        }

        public int getParseLength() {
            // Reports the stream side's count when a stream exists, otherwise the writer side's,
            // otherwise 0. Counts are characters handed to sniff.
            if (outputStream != null) {
                return outputStream.htmlWatcher.getParseLength();
            }
            if (writer != null) {
                return writer.htmlWatcher.getParseLength();
            }
            return 0;
        }

        public void setWriter(PrintWriter printWriter) {
            if (printWriter != null) {
                // A new MyPrintWriter has no parser, so watch(true) gives it one if watching has
                // already begun. Otherwise it stays unwatched until watch is called.
                writer = new MyPrintWriter(printWriter);
                if (watching) {
                    watch(true);
                }
            }
        }

        public void setOutputStream(ServletOutputStream outputStream) {
            if (outputStream != null) {
                this.outputStream = new MyServletOutputStream(outputStream);
                if (watching) {
                    watch(true);
                }
            }
        }
    }

    /**
     * getOutputStream and getWriter hand out watched wrappers, creating each one at most once and
     * returning the same instance on later calls.
     */
    public class MyHttpServletResponse extends HttpServletResponseWrapper {
        private OutputDelegate delegate = new OutputDelegate();

        public MyHttpServletResponse(ServletResponse servletResponse) {
            super((HttpServletResponse) servletResponse);

        }

        @Override
        public void setContentLength(int len) {
            // Length and header values reach the delegate before the container sees them.
            delegate.contentLengthSet(len);
            super.setContentLength(len);
        }

        @Override
        public void setHeader(String name, String value) {
            delegate.sniffHeader(name, value);
            super.setHeader(name, value);
        }

        @Override
        public void addHeader(String name, String value) {
            delegate.sniffHeader(name, value);
            super.addHeader(name, value);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {

            // If the writer was taken first, the stream decodes its bytes with the response
            // encoding into that writer, so both views reach the same output.
            if (delegate.outputStream == null) {
                if (delegate.writer != null) {
                    delegate.setOutputStream(new MyServletOutputStream(
                            delegate.writer, getCharacterEncoding()));
                } else {
                    delegate.setOutputStream(super.getOutputStream());
                }
            }
            return delegate.outputStream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (delegate.writer == null) {
                if (delegate.outputStream != null) {
                    // If the stream was taken first, characters are encoded with the response
                    // encoding into that stream. setWriter then wraps the result once more, and
                    // that outer MyPrintWriter is the one that gets the parser and is returned.
                    delegate.setWriter(new PrintWriter(new MyPrintWriter(
                            new PrintWriter(new OutputStreamWriter(
                                    delegate.outputStream, getCharacterEncoding())))));
                } else {
                    delegate.setWriter(super.getWriter());
                }
            }
            return delegate.writer;
        }
    }

    /**
     * The same stream and writer handling, for a plain ServletResponse and without the header and
     * content-length hooks.
     */
    public class MyServletResponseWrapper extends ServletResponseWrapper {
        OutputDelegate delegate = new OutputDelegate();

        public MyServletResponseWrapper(ServletResponse servletResponse) {
            super(servletResponse);

        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (delegate.outputStream == null) {
                if (delegate.writer != null) {
                    delegate.setOutputStream(new MyServletOutputStream(
                            delegate.writer, getCharacterEncoding()));
                } else {
                    delegate.setOutputStream(super.getOutputStream());
                }
            }
            return delegate.outputStream;
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            if (delegate.writer == null) {
                if (delegate.outputStream != null) {
                    delegate.setWriter(new PrintWriter(new MyPrintWriter(
                            new PrintWriter(new OutputStreamWriter(
                                    delegate.outputStream, getCharacterEncoding())))));
                } else {
                    delegate.setWriter(super.getWriter());
                }
            }
            return delegate.writer;
        }
    }

}
