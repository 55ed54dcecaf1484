/*
 * Maps call stacks to resource pool names using regular expressions on class and method names.
 * Subclasses supply a fixed array of matchers at construction, and defineExtension can add further
 * matchers to a copy-on-write list at any time. Each ResourcePoolNameFromCallStack scans the top
 * frames of a stack and returns its pool name for the first frame whose class name and method name
 * both fully match. The order in which the fixed matchers and the extensions are consulted is left
 * to the callers of the two getters.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * This class provides methods to help determine resource pool names.
 */
public abstract class ResourcePoolNameConfig {


    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.ResourcePoolNameConfig");

    /**
     * The number of frames, counted from index 0, that a matcher examines when it is built without
     * an explicit limit.
     */
    public static final int DEFAULT_STACKTRACE_SEARCH_LIMIT = 30;
    /**
     * Copy-on-write, so extensions can be added while other threads iterate the list. Each
     * iteration sees the list as it was when the iteration began, and every add copies the whole
     * list.
     */
    private final List<ResourcePoolNameFromCallStack> callStackExtensions;
    /**
     * Kept exactly as passed to the constructor. getCallStackMatchers returns this same array, so
     * element changes made through either reference are visible through both.
     */
    private final ResourcePoolNameFromCallStack callStackMatchers[];

    /**
     *
     * Stores regex expressions for class and method names and the pool name to use when a matching call stack is found
     *
     */
    public static class ResourcePoolNameFromCallStack {

        /**
         * Both patterns are compiled once in the constructor, so a malformed expression throws
         * PatternSyntaxException there, including when called from defineExtension.
         */
        private final Pattern classNamePattern;
        private final Pattern methodNamePattern;
        private final int stackTraceSearchLimit;
        private final String resourcePoolName;
        /**
         * Built on the first toString call and reused afterwards.
         */
        private String toStringValue;

        public ResourcePoolNameFromCallStack(String classNameExpression, String methodNameExpression,
                String resourcePoolName) {
            this(classNameExpression, methodNameExpression, DEFAULT_STACKTRACE_SEARCH_LIMIT, resourcePoolName);
        }

        public ResourcePoolNameFromCallStack(String classNameExpression, String methodNameExpression,
                int stackTraceSearchLimit, String resourcePoolName) {
            this.classNamePattern = Pattern.compile(classNameExpression);
            this.methodNamePattern = Pattern.compile(methodNameExpression);
            this.stackTraceSearchLimit = stackTraceSearchLimit;
            this.resourcePoolName = resourcePoolName;
        }

        /**
         * Returns the resource pool name if it matches the call stack.
         */
        public String getNameIfMatch(StackTraceElement[] stackTrace) {
            // Checks at most min(stackTraceSearchLimit, stackTrace.length) frames from index 0.
            // With limit 30 and a 12-frame stack, all 12 are checked; a limit of 0 or less returns
            // null at once. stackTrace must not be null.
            String name = null;
            logger.traceParams("Comparing call stack with {}", new Object[]{this});

            for(int i=0; (i<stackTraceSearchLimit) && (i<stackTrace.length); i++) {
                StackTraceElement stackTraceElement = stackTrace[i];
                logger.traceParams("Examining call stack entry {}", new Object[]{stackTraceElement});
                // matches() requires the whole name to fit the pattern: ".*Pool" matches
                // "x.DbPool", but "Pool" does not, so expressions must cover package prefixes. The
                // first frame that satisfies both patterns decides the result.
                if (classNamePattern.matcher(stackTraceElement.getClassName()).matches()
                        && methodNamePattern.matcher(stackTraceElement.getMethodName()).matches()) {
                    name = resourcePoolName;
                    break;
                }
            }
            logger.traceParams("Resource pool name is {}", new Object[]{name != null ? name : "unknown"});
            return name;
        }

        @Override
        public String toString() {
            // Concurrent first calls may each build the string, but the results are identical.
            if (toStringValue == null) {
                toStringValue = String.format("ResourcePoolNameFromCallStack: " +
                        "classNamePattern=\"%s\"  methodNamePattern=\"%s\"  resourcePoolName=\"%s\"",
                        classNamePattern.toString(), methodNamePattern.toString(), resourcePoolName);
            }
            return toStringValue;
        }
    }

    public ResourcePoolNameConfig(ResourcePoolNameFromCallStack callStackMatchers[]) {
        // The array is not checked for null, and the extension list always starts empty.
        this.callStackMatchers = callStackMatchers;
        callStackExtensions = new CopyOnWriteArrayList<ResourcePoolNameFromCallStack>();
    }

    public List<ResourcePoolNameFromCallStack> getCallStackExtensions() {
        return callStackExtensions;
    }

    public ResourcePoolNameFromCallStack[] getCallStackMatchers() {
        return callStackMatchers;
    }

    /**
    Adds a custom call stack match expression.
    **/
    public void defineExtension(String classNameRegEx, String methodNameRegEx, String resourcePoolName){
        // Uses DEFAULT_STACKTRACE_SEARCH_LIMIT. Duplicates are not detected, so defining the same
        // expressions twice adds two entries.
        ResourcePoolNameFromCallStack newEntry = new ResourcePoolNameFromCallStack(classNameRegEx, methodNameRegEx, resourcePoolName);
        callStackExtensions.add(newEntry);
    }

    /**
     * Adds a custom call stack match expression with an explicit stack trace search limit.
     */
    public void defineExtension(String classNameRegEx, String methodNameRegEx, int stackTraceSearchLimit, String resourcePoolName){
        // A limit larger than the stack depth simply means every frame is checked.
        ResourcePoolNameFromCallStack newEntry = new ResourcePoolNameFromCallStack(classNameRegEx, methodNameRegEx, stackTraceSearchLimit, resourcePoolName);
        callStackExtensions.add(newEntry);
    }
}
