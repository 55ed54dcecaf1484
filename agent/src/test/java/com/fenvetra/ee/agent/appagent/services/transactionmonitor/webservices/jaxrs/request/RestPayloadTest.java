/*
 * Initialises a JAX-RS payload with arguments that yield no resource object. It then checks that
 * the class-name naming parameter appends nothing and that toString prints null fields instead of
 * failing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A JAX-RS payload whose resource object cannot be found.
 */
class RestPayloadTest {

    @Test
    void aMissingResourceAddsNoClassNameAndStillPrints() {
        RestPayload payload = new RestPayload();
        payload.init(new Object(), new Object[] { "no routing context" });
        StringBuilder sb = new StringBuilder("/orders");

        new NamingParameter("class-name").appendFormattedParameter(payload, sb);

        assertEquals("/orders", sb.toString());
        // Every field stays null, including both halves of the Java method.
        assertEquals("RestPayload[Rest Host='null:null', Rest URI='null', HTTP Method='null', Java Method='null.null']", payload.toString());
    }
}
