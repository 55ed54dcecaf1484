package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

/**
 * Writes the agent's outgoing headers into an Apache HTTP client request object (the 3.x
 * HttpMethod or the 4.x HttpRequest), through reflection, since the client's classes are the
 * application's: the correlation header and the W3C trace context headers.
 */
public interface IApacheHTTPReflector {

    /**
     * The request parameter is typed Object, so callers need no compile-time link to either client
     * version.
     */
    void setCorrelationHeader(Object httpObjectToDecorate, String correlationHeader);

    void setTraceparentHeader(Object httpObjectToDecorate, String traceparentHeader);

    void setTracestateHeader(Object httpObjectToDecorate, String tracestateHeader);
}
