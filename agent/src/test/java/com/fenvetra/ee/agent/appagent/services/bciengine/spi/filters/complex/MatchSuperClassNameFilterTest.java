/*
 * Checks that the basic class filter of a super-class-name filter built with the package prefix
 * io.micronaut matches a class under that prefix and rejects a class outside it.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;

import org.junit.jupiter.api.Test;

class MatchSuperClassNameFilterTest
{
    @Test
    void packagePrefixLimitsMatchedClasses()
    {
        MatchSuperClassNameFilter filter = new MatchSuperClassNameFilter("io.netty.channel.SimpleChannelInboundHandler",
            "io.micronaut", new MethodInfo("channelRead0", "void"));

        // Class names are passed in slash-separated internal form while the prefix uses dots, and
        // the test still expects a match.
        assertTrue(filter.getBasicClassFilter().matchClass(new BasicClassInfo(null, "io/micronaut/http/Handler")));
        assertFalse(filter.getBasicClassFilter().matchClass(new BasicClassInfo(null, "com/other/Handler")));
    }
}
