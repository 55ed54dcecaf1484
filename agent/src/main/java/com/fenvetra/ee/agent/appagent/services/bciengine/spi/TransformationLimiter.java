/*
 * Caps how many distinct classes get transformed, overall and per package prefix, through two
 * calls. checkApply runs before a transformation and throws when a cap is reached;
 * transformationApplied runs afterwards, recording the class and bumping its prefix count. Counts
 * only grow through transformationApplied, so checkApply measures classes already recorded, not
 * ones merely approved. A per-thread cache keeps the last class checked and its verdict for thirty
 * seconds, so repeat checks of that class on one thread return the same verdict without counting
 * again. Class names arrive in internal form and are stored in dotted form.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * See documentation for {@link ITransformationLimiter}.
 */
public class TransformationLimiter implements ITransformationLimiter {

    /**
     * Per-thread record of the last internal class name checked, the exception it got (null when
     * allowed) and when, in milliseconds.
     */
    private static class LastClassTested
    {
        String className;
        TransformationLimitExceededException exception;
        long timeTested;

        LastClassTested(String className,
                        TransformationLimitExceededException result,
                        long now) {
            this.className = className;
            this.exception = result;
            this.timeTested = now;
        }
    }

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LimitedTransformationRule");

    /**
     * System property read once, when the class initialises, via getDefaultNumQualifiers, to set
     * the default number of leading name parts in a package prefix.
     */
    private static final String DEFAULT_NUM_QUALIFIERS_PROP_NAME = "appdynamics.bciengine.limit.package.qualifiers";

    private static final long THIRTY_SECONDS = 30 * 1000;

    private static final int DEFAULT_NUM_QUALIFIERS =
            getDefaultNumQualifiers();

    private static int getDefaultNumQualifiers() {
        return StringOperations.safeParseInteger(
                SystemUtils.getProperty(DEFAULT_NUM_QUALIFIERS_PROP_NAME, "2"));
    }

    private int maxTransformations;

    /**
     * Zero or less turns off the per-prefix cap, since the constructor then leaves the count map
     * null.
     */
    private int maxTransformationsPerPackagePrefix;

    private int numQualifiers;

    /**
     * Maps a dotted package prefix to the number of distinct recorded classes under it; null when
     * the per-prefix cap is off.
     */
    private ADConcurrentHashMap<String,ADInteger> mapOfPackagePrefixToTransformCount;

    /**
     * Instance field, so each limiter keeps its own per-thread cache.
     */
    private ThreadLocal<LastClassTested> tlToLastClassTested = new ThreadLocal<LastClassTested>();

    /**
     * Names, in external form, of the classes a transformation has been applied to.
     */
    private final Set<String> classNamesAppliedTo;


    /**
     * Creates a limiter that will spymark no more than maxTransformations
     * unique classes and no more than maxTransformationsPerPackagePrefix for
     * any given "qualification" of a class name, where the default
     * "qualification" is the first two qualifiers (received from the JVM in
     * internal form) of the class being evaluated by checkApply().  This
     * class has to deal with the synchronization issues introduced by having
     * multiple instances of this transformation rule apply to the same class
     * load event, thereby causing transforms to possibly exceed the maximum,
     * and has that as a primary responsibility.  For example, check first
     * followed by later notification.
     */
    public TransformationLimiter(
            int maxTransformations,
            int maxTransformationsPerPackagePrefix) {

        this(maxTransformations,
             maxTransformationsPerPackagePrefix,
             DEFAULT_NUM_QUALIFIERS);
    }


    public TransformationLimiter(
            int maxTransformations,
            int maxTransformationsPerPackagePrefix,
            int numQualifiers) {

        this.maxTransformations = maxTransformations;
        this.maxTransformationsPerPackagePrefix =
                maxTransformationsPerPackagePrefix;
        this.numQualifiers = numQualifiers;

        // The map is only ever created here; the setter for the per-prefix cap does not create it,
        // so a limiter built with 0 never counts prefixes.
        if (maxTransformationsPerPackagePrefix > 0) {
            this.mapOfPackagePrefixToTransformCount =
                    new ADConcurrentHashMap<String,ADInteger>();
        }

        // Wrapped with Collections.synchronizedSet, so each individual add, remove, contains or
        // size call locks the set.
        this.classNamesAppliedTo = Collections.synchronizedSet(new HashSet<String>());
    }

    public void checkApply(String className, ClassLoader classLoader, AClassTransformationRule rule)
            throws TransformationLimitExceededException {

        LastClassTested lastClassTested = tlToLastClassTested.get();

        long now = System.currentTimeMillis();

        String reason = null;
        TransformationLimitExceededException exception = null;

        // Cache hit means the same thread and internal name, checked at most 30000 ms ago. A
        // cached refusal rethrows the very same exception object; a cached approval skips all
        // counting and falls through to the success path.
        if ((lastClassTested != null) &&
            lastClassTested.className.equals(className) &&
            ((now - lastClassTested.timeTested) <= THIRTY_SECONDS)) {

            exception = lastClassTested.exception;
            if(exception != null) {
                if(logger.isTraceEnabled()) {
                    logger.trace(
                            String.format("Found that method checkApply() was already called for class %s for TransformationRule %s - exception %s",
                                    className, this, exception));
                }
                throw exception;
            }
        } else {

            // Counting uses the dotted form to match what transformationApplied stored;
            // org/acme/web/Foo becomes org.acme.web.Foo.
            String externalClassName = className.replace('/', '.');
            // A class already recorded is always allowed, even when the caps are full, because
            // transforming it again adds no new class to the counts.
            if (!classNamesAppliedTo.contains(externalClassName)) {
                // With maxTransformations 100, a new class passes this test at 99 recorded classes
                // and is refused at 100; with a limit of 0 or less, every unrecorded class is
                // refused.
                if (classNamesAppliedTo.size() < maxTransformations) {
                    if (mapOfPackagePrefixToTransformCount != null) {
                        String packagePrefix = getPackagePrefix(externalClassName);
                        ADInteger currentCount = mapOfPackagePrefixToTransformCount.get(packagePrefix);
                        // With the default two qualifiers and a per-prefix cap of 10,
                        // org.acme.web.Foo is refused once prefix org.acme already has 10 recorded
                        // classes; a prefix with no counter yet counts as 0.
                        if (currentCount != null &&
                                currentCount.get() >= maxTransformationsPerPackagePrefix) {
                            reason = String.format("Cannot instrument class %s for %s " +
                                                   "because maximum %d transformations exceeded for package prefix %s",
                                                   className,
                                                   ruleDescription(rule),
                                                   maxTransformationsPerPackagePrefix,
                                                   packagePrefix
                            );
                            if(logger.isTraceEnabled()) {
                                logger.trace(reason);
                            }
                        }
                    }
                } else {
                    reason = String.format("Cannot instrument class %s for %s " +
                                           "because maximum %d transformations exceeded",
                                           className,
                                           ruleDescription(rule),
                                           maxTransformations
                    );
                    if(logger.isTraceEnabled()) {
                        logger.trace(reason);
                    }
                }
                
            }

            exception = reason != null ?
                        new TransformationLimitExceededException(reason) :
                        null;

            if (lastClassTested == null) {
                tlToLastClassTested.set(
                        new LastClassTested(className, exception, now));
            } else {
                lastClassTested.className = className;
                lastClassTested.exception = exception;
                lastClassTested.timeTested = now;
            }

            // Remove class from the list so we can future call checkApply() again
            if(exception != null) {
                undefineClassNamesAppliedTo(externalClassName);
            }
        }

        if(exception != null) {
            throw exception;
        } else {
            if(logger.isTraceEnabled()) {
                logger.trace(String.format("checkApply() will instrument class %s for TransformationRule %s", className, this));
            }
        }
    }


    /**
     * Names the interceptor class for a TransformationRule and otherwise the rule's own class, for
     * the refusal messages.
     */
    private String ruleDescription(AClassTransformationRule rule) {
        if (rule instanceof TransformationRule) {
            return "interceptor class " +
                ((TransformationRule) rule).getInterceptor().getName();
        }
        else {
            return rule.getClass().getName();
        }
    }
    

    /**
     * Removes a dotted name from the recorded set and, only if it was present, decrements its
     * prefix counter when one exists.
     */
    private void undefineClassNamesAppliedTo(String className)
    {
    	if(classNamesAppliedTo.remove(className))
        {
            if (mapOfPackagePrefixToTransformCount != null)
            {
                String packagePrefix = getPackagePrefix(className);
                ADInteger currentCount = mapOfPackagePrefixToTransformCount.get(packagePrefix);
                if(currentCount != null)
                {
                    currentCount.decrementAndGet();
                }
            }
        }
    }
    

    /**
     * Joins up to numQualifiers leading dot-separated parts. With 2, org.acme.web.Foo gives
     * org.acme and Foo (no dots) gives Foo; with 3, a.B gives a.B, the whole name; with 0 or less
     * the result is empty.
     */
    private String getPackagePrefix(String className)
    {
        StringBuilder sb = new StringBuilder();

        int numQualifiersSoFar = 0;
        int indexOfNextDelim;
        // The post-increment counts this pass before the check, so the loop body runs at most
        // numQualifiers times.
        while ((numQualifiersSoFar++ < numQualifiers) && className.length() > 0) {
            if (sb.length() > 0) {
                sb.append('.');
            }

            indexOfNextDelim = className.indexOf('.');
            if (indexOfNextDelim < 0) {
                sb.append(className);
                break;
            }
            else {
                sb.append(className, 0, indexOfNextDelim);
                className = className.substring(indexOfNextDelim + 1);
            }
        }   // while more delims to deal with

        return sb.toString();
    }


    /**
     * Read by later checkApply calls that miss the cache; the recorded set is not trimmed, so
     * lowering the cap below its size refuses every new class.
     */
    public void setMaxTransformations(int maxTransformations) {
        this.maxTransformations = maxTransformations;
    }


    public void setMaxTransformationsPerPackagePrefix(
            int maxTransformationsPerPackagePrefix) {
        this.maxTransformationsPerPackagePrefix = maxTransformationsPerPackagePrefix;
    }


    @Override
    public void transformationApplied(String className, AClassTransformationRule rule) {

        className = className.replace('/', '.');
    	// Repeat reports for a recorded name return here without counting again.
    	if(classNamesAppliedTo.contains(className))
        {
            // already counted for this class
            return;
        }
        classNamesAppliedTo.add(className);

        if (mapOfPackagePrefixToTransformCount == null) {
            return;
        }
        String packagePrefix = getPackagePrefix(className);
        ADInteger currentCount = mapOfPackagePrefixToTransformCount.get(packagePrefix);
        // putIfAbsent settles two threads creating the first counter for one prefix: the thread
        // that loses adopts the counter already stored, so both increment the same object.
        if (currentCount == null) {
            currentCount = new ADInteger(0);
            ADInteger priorCount = mapOfPackagePrefixToTransformCount.putIfAbsent(
                    packagePrefix, currentCount);
            if (priorCount != null) {
                currentCount = priorCount;
            }
        }
        currentCount.increment();
    }
}
