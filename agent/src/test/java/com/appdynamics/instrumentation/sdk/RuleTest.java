/*
 * Checks the defaults and options of Rule.Builder, and that an ASDKPlugin builds its rules only
 * once.
 */
package com.appdynamics.instrumentation.sdk;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The class / method match rules a plugin declares, as the agent reads them.
 */
class RuleTest {

    @Test
    void classOnlyRuleMatchesEveryMethodAndNamedMethodIsMatchedExactly() {
        // A rule given only a class name matches that class by equality, and accepts any non-empty
        // method name.
        Rule anyMethod = new Rule.Builder("com.example.Client").build();
        assertEquals(SDKClassMatchType.MATCHES_CLASS, anyMethod.getClassMatchType());
        assertEquals(SDKStringMatchType.EQUALS, anyMethod.getClassStringMatchType());
        assertEquals(SDKStringMatchType.NOT_EMPTY, anyMethod.getMethodStringMatchType());
        assertFalse(anyMethod.hasMidMethodInfo());

        // Naming a method switches method matching from NOT_EMPTY to EQUALS.
        Rule send = new Rule.Builder("com.example.Client").methodMatchString("send").build();
        assertEquals(SDKStringMatchType.EQUALS, send.getMethodStringMatchType());
        assertEquals("send", send.getMethodMatchString());

        // A match type set explicitly before the match string is kept, rather than being replaced
        // by EQUALS.
        Rule prefix = new Rule.Builder("com.example.Client").methodStringMatchType(SDKStringMatchType.STARTSWITH)
                .methodMatchString("send").build();
        assertEquals(SDKStringMatchType.STARTSWITH, prefix.getMethodStringMatchType());
    }

    @Test
    void midMethodPlaceMakesAMidMethodRule() {
        // The arguments go to isRead (false) and getOccurrences (2), and they also make the rule a
        // mid-method rule.
        Rule rule = new Rule.Builder("com.example.Client").methodMatchString("send")
                .atLocalVariable("request", false, 2).build();
        assertTrue(rule.hasMidMethodInfo());
        assertFalse(rule.isRead());
        assertEquals(2, rule.getOccurrences());
    }

    @Test
    void pluginRulesAreBuiltOnce() {
        // A one-element array lets the anonymous class count calls, since captured locals must be
        // effectively final.
        final int[] calls = {0};
        ASDKPlugin plugin = new ASDKPlugin() {
            @Override
            public List<Rule> initializeRules() {
                calls[0]++;
                return Collections.singletonList(new Rule.Builder("com.example.Client").build());
            }
        };
        List<Rule> first = plugin.getRules();
        // The second getRules returns the same list, and initializeRules has run only once.
        assertSame(first, plugin.getRules());
        assertEquals(1, calls[0]);
        assertEquals(1, first.size());
    }
}
