/*
 * Process-wide registry of which transformation rules have been applied to which classes, keyed by
 * slash-separated class name. Every method replaces dots with slashes first, so "com.x.Foo" and
 * "com/x/Foo" reach the same entry. Tracking adds a rule to a per-class set that is created on
 * first use. Queries check whether a key exists, fetch the set, or test each rule with
 * isEquivalentTo, and clearing drops the whole entry for a class. A null class name is logged and
 * then treated as a no-op, an empty set or false.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static tracking utility, which allows us to track the specific instrumentation being applied to a class.
 * This would allow for queries for opcodes to be easier; e.g., is this class already instrumented for a particular SPI (think ejb or rmi entry). This also handles
 * cases where the same class has more than one instrumentation rule attached to it.
 */
public class InstrumentationTracker {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.InstrumentationTracker");

    /**
     * The map is concurrent across classes, and each value is a synchronized set so that
     * individual adds for one class are serialized.
     */
    private static Map<String, Set<AClassTransformationRule>> instrumentationMap = new ConcurrentHashMap<String, Set<AClassTransformationRule>>();

    public static void trackInstrumentationForClass(final String className, final AClassTransformationRule interceptors) {
        if (className == null) {
            logger.warn("Attempting to track instrumentation for null className.");
            return;
        }
        final String slashSeparatedClassName = className.replace('.', '/');
        Set<AClassTransformationRule> interceptorList = instrumentationMap.get(slashSeparatedClassName);

        if (interceptorList == null) {
            interceptorList = CollectionHelper.createSynchronizedHashSet();
            instrumentationMap.put(slashSeparatedClassName, interceptorList);
        }
        // Set semantics mean that tracking an equal rule twice keeps a single entry.
        interceptorList.add(interceptors);
    }

    public static Set<AClassTransformationRule> getAllRulesForClass(final String className) {
        if (className == null) {
            logger.warn("Attempting to fetch set of rules for a null className.");
            return Collections.emptySet();
        }
        final String slashSeparatedClassName = className.replace('.', '/');

        // Returns null, not an empty set, for a class that was never tracked or has since been
        // cleared, so callers must check for null.
        return instrumentationMap.get(slashSeparatedClassName);
    }

    public static boolean isClassInstrumentedForRule(final String className, final AClassTransformationRule query) {
        if (className == null) {
            logger.warn("Attempting to check instrumentation for a null className.");
            return false;
        }
        final String slashSeparatedClassName = className.replace('.', '/');
        Set<AClassTransformationRule> ruleList = instrumentationMap.get(slashSeparatedClassName);
        if (ruleList != null) {
            for (AClassTransformationRule rule : ruleList) {
                // Matches by isEquivalentTo, so a rule can count as applied without being the same
                // object as the query.
                if (rule.isEquivalentTo(query)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isClassInstrumented(final String className) {
        if (className == null) {
            logger.warn("Attempting to check instrumentation status for a null className.");
            return false;
        }
        final String slashSeparatedClassName = className.replace('.', '/');
        // True once any rule has been tracked for the class, and stays true until the class is
        // cleared.
        return instrumentationMap.containsKey(slashSeparatedClassName);
    }

    public static void clearInstrumentationForClass(final String className) {
        if (className == null) {
            logger.warn("Attempting to remove instrumentation for a null className.");
            return;
        }
        final String slashSeparatedClassName = className.replace('.', '/');
        // Removes every rule for the class at once; there is no way to drop a single rule.
        instrumentationMap.remove(slashSeparatedClassName);
    }

}
