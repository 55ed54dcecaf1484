/*
 * Checks backend naming when the URL option asks for last-n segments but gives no count. The whole
 * value is expected as the name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;

import org.junit.jupiter.api.Test;

/**
 * Backend naming by segments.
 */
class BackendIdentityHelperTest {

    @Test
    void lastNSegmentsWithoutACountNamesTheBackendByTheWholeValue() {
        // An option named URL with use-segments set to true and segment-type set to last-n. No
        // count pair is given.
        BackendIdentityOption option = new BackendIdentityOption("URL",
                new NameValuePair[] { new NameValuePair("use-segments", "true") },
                new NameValuePair[] { new NameValuePair("segment-type", "last-n") });

        assertEquals("host/app/orders",
                BackendIdentityHelper.createAgentBackendIdentityOption(option).identifyBackEnd("host/app/orders"));
    }
}
