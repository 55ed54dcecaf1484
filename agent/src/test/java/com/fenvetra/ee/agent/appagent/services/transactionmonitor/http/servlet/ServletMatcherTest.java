/*
 * Checks ServletMatcher.matchCookies against a rule with two cookie entries. One entry requires a
 * cookie named session; the other requires that no cookie named debug is present. Requests come
 * from requestWithCookies, which overrides getCookies to return exactly the given cookies. A
 * request with only session must match, and adding debug must make the same rule fail, so every
 * entry of the rule has to hold.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ParameterMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A servlet rule's cookie entries against the cookies a request carries.
 */
class ServletMatcherTest {

    private static ServletRequest requestWithCookies(RequestCookie... cookies) {
        // Both constructor arguments are null; the matcher gets the request's cookies through the
        // overridden getCookies.
        return new ServletRequest(null, null) {
            @Override
            public List<RequestCookie> getCookies() {
                return Arrays.asList(cookies);
            }
        };
    }

    @Test
    void aRuleForbiddingACookieMatchesARequestWithoutIt() {
        ServletMatchRule rule = new ServletMatchRule();
        rule.setCookies(new CookieMatchData[] {
                new CookieMatchData(ParameterMatchType.CHECK_FOR_EXISTENCE, new StringMatch(StringMatchType.EQUALS, "session"), null),
                new CookieMatchData(ParameterMatchType.CHECK_FOR_NON_EXISTENCE, new StringMatch(StringMatchType.EQUALS, "debug"), null) });
        // The matcher is built with null, which the cookie checks in this test run without.
        ServletMatcher matcher = new ServletMatcher(null);

        assertTrue(matcher.matchCookies(requestWithCookies(new RequestCookie("session", "1", "/")), rule, new ADBoolean(false)));
        // The session entry still holds for this request, so the debug entry alone turns the
        // result false.
        assertFalse(matcher.matchCookies(requestWithCookies(new RequestCookie("session", "1", "/"), new RequestCookie("debug", "1", "/")),
                rule, new ADBoolean(false)));
    }
}
