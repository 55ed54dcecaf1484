/*
 * Gives each thread a reusable Matcher for NumberMatcher.FLOATING_POINT_PATTERN, since a Matcher
 * is not thread safe.
 */
package com.fenvetra.ee.service.analytics.common;

import java.util.regex.Matcher;

class TlsFloatingPointMatcher extends ThreadLocal<Matcher>
{
    @Override
    protected Matcher initialValue()
    {
        return NumberMatcher.FLOATING_POINT_PATTERN.matcher("");
    }
}
