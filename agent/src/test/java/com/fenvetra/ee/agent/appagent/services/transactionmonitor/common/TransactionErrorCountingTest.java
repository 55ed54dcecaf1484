/*
 * Checks that ServletHttpErrorCodeInterceptor reports a 500 once when setStatus is called with 500
 * twice. The second call comes after the response already holds that status.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletURIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Error counting: a failed request's HTTP error code counts once per response.
 */
class TransactionErrorCountingTest {

    /** A servlet response as the interceptor reads it. */
    public static class Response {
        /**
         * The interceptor reads this through getStatus. It starts at 200, and the test sets it to
         * 500 between the two calls.
         */
        int status = 200;

        public int getStatus() {
            return status;
        }
    }

    @Test
    void aStatusSetAgainToTheResponsesOwnCodeIsNotReportedTwice() {
        List<Integer> reported = new ArrayList<>();
        // A reporter subclass that records each code passed to it instead of reporting it.
        HTTPErrorCodeReporter reporter = new HTTPErrorCodeReporter(null, null, null, null) {
            @Override
            public void reportHTTPErrorCode(int errorCode, Object requestObject, URIExtractor uriExtractor) {
                reported.add(errorCode);
            }
        };
        ServletHttpErrorCodeInterceptor interceptor = new ServletHttpErrorCodeInterceptor(new ServletURIExtractor(), reporter);
        Response response = new Response();

        // the exception's 500, then the container setting it again when it writes the error page
        interceptor.onMethodBeginTracked(response, "Response", "setStatus", new Object[] { 500 }, 0);
        // The response now carries 500, as it would after the first setStatus took effect.
        response.status = 500;
        interceptor.onMethodBeginTracked(response, "Response", "setStatus", new Object[] { 500 }, 0);

        // One entry only: the second call, made with the status already at 500, adds nothing.
        assertEquals(List.of(500), reported);
    }
}
