/*
 * Covers the agent's logging layer: level conversion to and from log4j 1 and 2, a rate-limiting
 * logger, placeholder formatting, and the factory that caches loggers by name and can wrap them. A
 * dynamic proxy stands in for the underlying logger and records each logging call that reaches it,
 * so the tests count how many messages got through. The rate-limit tests control time with an
 * injected clock.
 */
package com.fenvetra.ee.agent.util.log4j;

import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoggerLevelsTest
{
    /** A logger with every level on that records the names of the logging calls. */
    private static IADLogger recordingLogger(final List<String> calls)
    {
        return (IADLogger) Proxy.newProxyInstance(IADLogger.class.getClassLoader(), new Class<?>[]{IADLogger.class},
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        // Boolean methods such as the level checks answer true, so every level
                        // looks enabled.
                        if (method.getReturnType() == boolean.class)
                        {
                            return Boolean.TRUE;
                        }
                        if (method.getReturnType() == void.class)
                        {
                            // Each void call is recorded, so calls.size() is the number of
                            // messages written; all other return types get null.
                            calls.add(method.getName());
                        }
                        return null;
                    }
                });
    }

    @Test
    void levelsConvertBothWays()
    {
        for (ADLevel level : ADLevel.values())
        {
            // Each level must survive a round trip through both the log4j 2 and the log4j 1
            // conversions unchanged.
            assertEquals(level, ADLevelUtil.toADLevel(ADLevelUtil.toLog4J2Level(level)));
            assertEquals(level, ADLevelUtil.toADLevel1(ADLevelUtil.toLog4JLevel(level)));
        }
        assertTrue(ADLevel.ERROR.isGreaterOrEqual(ADLevel.WARN));
        assertFalse(ADLevel.DEBUG.isGreaterOrEqual(ADLevel.INFO));
        // toLevel trims surrounding spaces and accepts lower case, and an unknown name falls back
        // to the given default.
        assertEquals(ADLevel.WARN, ADLevel.toLevel(" warn ", ADLevel.INFO));
        assertEquals(ADLevel.INFO, ADLevel.toLevel("loud", ADLevel.INFO));
    }

    @Test
    void rateLimitLoggerWritesAtMostMaxPerWindow()
    {
        final long[] now = {1000L};
        List<String> calls = new ArrayList<String>();
        // At most 2 messages per 1000 ms window; with both flags false, debug is not limited,
        // whereas both flags true in rateLimitCanCoverDebugToo limit debug and trace too.
        RateLimitLogger logger = new RateLimitLogger(recordingLogger(calls), 2, 1000L, false, false, new RateLimitLogger.Clock()
        {
            public long now()
            {
                return now[0];
            }
        });
        logger.info("1");
        logger.warn("2");
        // The third message in the window exceeds the budget of 2, so it is dropped and counted.
        logger.error("3");
        assertEquals(2, calls.size());
        assertEquals(1, logger.getDroppedCount());
        logger.debug("debug is not limited");
        assertEquals(3, calls.size());
        now[0] += 1000L;
        // Moving the clock forward by a full window starts a fresh budget.
        logger.info("new window");
        assertEquals(4, calls.size());
    }

    @Test
    void rateLimitSpendsNoBudgetOnDisabledLevels()
    {
        List<String> calls = new ArrayList<String>();
        final IADLogger base = recordingLogger(calls);
        IADLogger infoLevel = (IADLogger) Proxy.newProxyInstance(IADLogger.class.getClassLoader(), new Class<?>[]{IADLogger.class},
                (proxy, method, args) -> method.getName().equals("isDebugEnabled") ? Boolean.FALSE : method.invoke(base, args));
        RateLimitLogger logger = new RateLimitLogger(infoLevel, 1, 60000L, false, false);
        logger.log(ADLevel.DEBUG, "debug is off");
        logger.log(ADLevel.ERROR, "error");
        assertEquals(1, calls.size());
        // The disabled debug message is skipped before the budget is charged, so the single slot
        // goes to the error and nothing counts as dropped.
        assertEquals(0, logger.getDroppedCount());
    }

    @Test
    void rateLimitCanCoverDebugToo()
    {
        List<String> calls = new ArrayList<String>();
        IADLogger logger = ADLoggerFactory.getRateLimitLogger(recordingLogger(calls), 1, 60000L, true, true);
        logger.debug("a");
        logger.debugParams("b {}", 1);
        logger.trace("c");
        // With a budget of 1 and debug covered, only a gets through, and the debugParams and trace
        // calls are dropped.
        assertEquals(1, calls.size());
    }

    @Test
    void parameterFormatterFillsPlaceholdersInOrder()
    {
        // Placeholders are filled left to right, an array argument prints its elements, and a
        // placeholder with no argument left stays as {}.
        assertEquals("a=1, b=[x, y], c={}", ParameterFormatter.format("a={}, b={}, c={}", 1, new String[]{"x", "y"}));
        // A backslash before {} makes it literal and the backslash itself is removed, so the 2
        // fills the following placeholder.
        assertEquals("literal {} 2", ParameterFormatter.format("literal \\{} {}", 2));
    }

    @Test
    void factoryGivesOneLoggerPerNameAndWrapsWhenAsked()
    {
        IADLogger a = ADLoggerFactory.getLogger("test.foundation.a");
        assertSame(a, ADLoggerFactory.getLogger("test.foundation.a"));
        assertSame(a, ADLoggerFactory.exists("test.foundation.a"));
        // The wrapper is a factory-wide setting, so the finally block restores null to keep other
        // tests on plain loggers.
        ADLoggerFactory.setWrapper(ADLoggerWrapper.class);
        try
        {
            assertTrue(ADLoggerFactory.getLogger("test.foundation.b") instanceof ADLoggerWrapper);
        }
        finally
        {
            ADLoggerFactory.setWrapper(null);
        }
        // A name first requested after the wrapper is cleared comes back unwrapped.
        assertFalse(ADLoggerFactory.getLogger("test.foundation.c") instanceof ADLoggerWrapper);
    }
}
