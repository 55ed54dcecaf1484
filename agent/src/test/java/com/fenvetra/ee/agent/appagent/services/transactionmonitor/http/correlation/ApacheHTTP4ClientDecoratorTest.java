/*
 * Checks that the propagator ApacheHTTP4ClientDecorator provides for an intercepted execute call
 * writes its header into the request found among that call's arguments. The propagate helper gets
 * the propagator for an argument array, asks it for its carrier and sets a fixed traceparent value
 * there. Each test then reads the header back from its own request object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpRequest;
import org.junit.jupiter.api.Test;

/**
 * The trace context of an Apache HttpClient 4 exit call reaches the outgoing request.
 */
class ApacheHTTP4ClientDecoratorTest {

    private static final String TRACEPARENT = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";

    private final ApacheHTTP4ClientDecorator decorator = new ApacheHTTP4ClientDecorator(new SensitiveDataScrubber());

    @SuppressWarnings("unchecked")
    private void propagate(Object[] executeArgs) {
        // The first argument is null here, so the carrier has to come from the argument array
        // alone.
        OtelPropagator<Object> propagator = decorator.provideAppdynamicsPropagator(null, executeArgs);
        propagator.set(propagator.getCarrier(), "traceparent", TRACEPARENT);
    }

    @Test
    void aPostRequestGetsTheTraceparentHeader() {
        HttpPost post = new HttpPost("http://localhost:8080/backend");
        propagate(new Object[] { post });
        assertEquals(TRACEPARENT, post.getFirstHeader("traceparent").getValue());
    }

    @Test
    void aRequestSentWithItsHostGetsTheTraceparentHeader() {
        HttpRequest request = new BasicHttpRequest("GET", "/backend");
        // When the HttpHost comes first, the request is the second argument, so the lookup must
        // pass over the host to reach it.
        propagate(new Object[] { new HttpHost("localhost", 8080), request });
        assertEquals(TRACEPARENT, request.getFirstHeader("traceparent").getValue());
    }
}
