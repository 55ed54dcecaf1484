/*
 * Finds the remote host and port of an outgoing Spring REST client call from the intercepted
 * method's first argument, which may be a URL string or a URI, so the inherited HTTP response-time
 * interception can describe the exit call. The same exit call also supplies the OpenTelemetry span
 * name and span attributes, and the URL is passed through the injected SensitiveDataScrubber
 * before it is recorded. The static name, description and registry id identify this interceptor to
 * the agent.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPResponseTimeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringRESTClientInterceptor extends HTTPResponseTimeInterceptor {

    private static final String NAME = "com.fenvetra.SpringWSClientInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client";
    /**
     * The id is the ordinal of this interceptor's entry in the registry enum, so it depends on
     * that enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRESTClientInterceptor.ordinal();

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.SpringWSClientInterceptor");
    
    @Inject
    public SpringRESTClientInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, sensitiveDataScrubber);
    }

    /**
     * Returns null when there is no first argument, when it is null, when it is neither a String
     * nor a URI, when a string URL is relative, or when parsing throws; a string is rewritten
     * before parsing, while a URI is used as given.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        final int len = paramValues.length;
        if (len < 1 || paramValues[0] == null) {
            return null;
        }
        if (paramValues[0] instanceof String) {
            try {
                String urlStr = (String) paramValues[0];

                // This is for Spring case of AppId/{AppNum}
                if(urlStr.indexOf('{') > -1)
                    urlStr = urlStr.replace('{', '$').replace("}", "");

                // encode everything after the query or fragment marker so the URI can be parsed
                int questionIdx = urlStr.indexOf('?');
                // With no '?' the '#' marks where encoding starts, so a fragment-only URL is
                // handled the same way.
                if (questionIdx==-1) {
                    questionIdx = urlStr.indexOf('#');
                }
                if (questionIdx!=-1) {
                    urlStr = urlStr.substring(0, (questionIdx + 1)) + URLEncoder.encode(urlStr.substring((questionIdx+1)), "utf-8");
                }
                URI uri = new URI(urlStr);
                // A relative string such as "/api/x" has no scheme, so no host can be taken from
                // it.
                if (!uri.isAbsolute()) {
                    logger.debug("Request url is not absolute, not creating exit call here");
                    return null;
                }
                return HttpHostUtil.httpHostConstructor(uri);
            } catch (Exception e) {
                // A URISyntaxException from the URI constructor, or an encoding error, is
                // swallowed here and the method falls through to return null.
                if (logger.isTraceEnabled()) {logger.trace("Error handling url, URISyntaxException can be ignored", e);}
            }
        }
        else if (paramValues[0] instanceof URI) {
            URI uri = (URI)paramValues[0];
            return HttpHostUtil.httpHostConstructor(uri);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("First parameter [%s] is neither of type String or URI", paramValues[0]));
            }
        }
        return null;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // Host "svc" with port 8443 gives the span name "http:svc_8443"; any other exit-call type
        // gives an empty name.
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            return "http:" + httpHost.getHost() + "_" + httpHost.getPort();
        }

        logger.debug("CurrentExitCall type mismatch. Failed to generate span name.");
        return "";
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        // For a non-HTTP exit call the list stays empty; the URL attribute goes through scrubURL,
        // which applies the URL filters that match this same URL.
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        if (currentExitCall instanceof HTTPCurrentExitCall) {
            HTTPCurrentExitCall httpHost = (HTTPCurrentExitCall) currentExitCall;
            attributes.add(otelSdk.createOtelSpanAttribute("http.url", sensitiveDataScrubber.scrubURL(httpHost.getUrl())));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.name", httpHost.getHost()));
            attributes.add(otelSdk.createOtelSpanAttribute("net.peer.port", httpHost.getPort()));
            attributes.add(otelSdk.createOtelSpanAttribute("exit-point-type", httpHost.getExitSubtype()));
        }
        return attributes;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
