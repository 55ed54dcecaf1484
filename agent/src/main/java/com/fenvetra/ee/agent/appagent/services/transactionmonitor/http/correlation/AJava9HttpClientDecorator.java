/*
 * Base for JDK java.net.http HttpClient interceptors. It builds an HTTPHost from the request's URI
 * and writes the correlation, traceparent and tracestate headers through the request's
 * setSystemHeader method, all by reflection. Unlike the parent, it reports response time and
 * errors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Common logic for JDK 9 HttpClient.
 */
abstract class AJava9HttpClientDecorator extends AHTTPCorrelationInterceptor {

    protected AJava9HttpClientDecorator(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    /** common code to convert object of type java.net.http.HttpRequest into our monitored version of HTTPHost */
    protected HTTPHost getHostAndPortFrom(Object httpRequest) throws ReflectionException, MalformedURLException {
        HTTPHost returnValue = null;
        // A request with no URI yields null. toURL throws MalformedURLException when no protocol
        // handler exists, and that exception goes to the caller. The port is taken as the URI
        // gives it, which is -1 when none is written, with no default substitution.
        URI uri = (URI) ReflectionUtility.invokeSimpleGetter(httpRequest, "uri");
        if (uri != null) {
            URL url = uri.toURL();
            String protocol = url.getProtocol();
            String hostName = uri.getHost();
            int portNumber = uri.getPort();
            String query = uri.getQuery();
            returnValue = new HTTPHost(protocol, hostName, portNumber, url, query);
        }
        return returnValue;
    }

    protected String setCorrelationHeader(Object httpRequest, ICurrentTransactionContext context) throws ReflectionException {
        // A new correlator is made on every call. With no transaction context, the disabling
        // correlation header is written instead of a normal one.
        ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();

        String transactionHeader = context != null ? txCorrelator.getCorrelationHeader(context) : txCorrelator.getDisablingCorrelationHeader();
        return setSystemHeader(httpRequest, "singularityheader", transactionHeader);
    }

    protected void setTraceparentHeader(Object httpRequest, String header) throws ReflectionException {
        setSystemHeader(httpRequest, "traceparent", header);
    }

    protected void setTracestateHeader(Object httpRequest, String header) throws ReflectionException {
        setSystemHeader(httpRequest, "tracestate", header);
    }

    protected String setSystemHeader(Object httpRequest, String headerName, String header) throws ReflectionException {
        // Looks up setSystemHeader(String, String) on the request's class and returns the value it
        // set, which setCorrelationHeader hands back to its caller.
        ReflectionUtility.invokeMethod(httpRequest, "setSystemHeader", new Class[]{String.class, String.class}, new String[]{headerName, header});
        return header;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }
}
