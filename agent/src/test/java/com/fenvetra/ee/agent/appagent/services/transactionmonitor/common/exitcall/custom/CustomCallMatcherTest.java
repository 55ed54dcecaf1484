package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A custom exit call rule on one class finds its rule back when the call runs.
 */
class CustomCallMatcherTest {

    public static class Client {
        public void send() {
        }
    }

    public static class PooledClient extends Client {
    }

    @AfterEach
    void clearConfig() {
        // The config is static. Clearing it keeps this rule out of other tests.
        CustomCallMatcher.setConfig(null);
    }

    @Test
    void aClassRuleMatchesAnInheritedCallOnASubclassInstance() {
        // MATCHES_CLASS names Client only; PooledClient is never named.
        CustomCallMarkerData rule = new CustomCallMarkerData("Client send", POJOMatchType.MATCHES_CLASS,
                Client.class.getName(), "send", null, null, false, null);
        CustomCallMatcher.setConfig(List.of(rule));

        // the instrumented method is Client.send, run on a PooledClient that does not override it
        MethodExecutionEnvironment env = new MethodExecutionEnvironment(new PooledClient(), Client.class.getName(), "send", new Object[0]);

        // The rule is found even though the instance's own class is PooledClient.
        assertSame(rule, CustomCallMatcher.matchCustomCall(env));
    }
}
