package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A WebObjects request's form values as the servlet rules read them.
 */
class WebObjectsRequestTest {

    /** A WebObjects request as the payload reads it. */
    public static class WORequest {
        /**
         * The list for id becomes the String array compared below; null stands for a key the form
         * lacks.
         */
        public List<String> formValuesForKey(String key) {
            return "id".equals(key) ? Arrays.asList("1", "2") : null;
        }
    }

    @Test
    void aParametersValuesAreDeliveredAndAnAbsentOneHasNone() {
        WebObjectsRequest request = new WebObjectsRequest();
        request.initPayload(new WORequest(), new Object(), "WOApplication", null);

        assertArrayEquals(new String[] { "1", "2" }, request.getParameterValues("id"));
        // An absent key yields null, not an empty array.
        assertNull(request.getParameterValues("name"));
    }
}
