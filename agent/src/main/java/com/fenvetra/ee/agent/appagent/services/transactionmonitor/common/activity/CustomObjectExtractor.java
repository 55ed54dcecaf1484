/*
 * Extracts one value from an instrumented method call, chosen by an integer operation type fixed
 * at construction: a parameter or the invoked object passed through an optional getter chain, the
 * class or method name, a class-dot-method string, or the current thread's id or name. The
 * constructor parses the operation string once into a parameter index and a getter chain, and
 * extractValue then dispatches on the type for each call. Failures inside extraction are logged
 * and turned into null or the caller's fallback name instead of being thrown. Instances compare
 * and hash by operation type and operation string, so they can serve as map keys or set members.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

public class CustomObjectExtractor {
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.CustomObjectExtractor");

        // to distinguish between different operation types
	private static final int GETTER_CHAIN = 1;
	private static final int METHOD_PARAM = 2;
	private static final int FULL_CLASS_NAME = 3;
	private static final int CLASS_SIMPLE_NAME = 4;
	private static final int THREAD_ID = 5;
	private static final int THREAD_NAME = 6;
	private static final int METHOD_NAME = 7;
	private static final int CLASS_DOT_METHOD = 8;
	private static final int FULL_CLASS_DOT_METHOD = 9;

	/**
	 * Type 0 and any value outside 1 to 9 make extractValue return null.
	 */
	protected final int operationType;
        protected final String operation;
        /**
         * True when the operation string is null or empty; getter-chain extraction then yields
         * null and method-param extraction yields the invoked object itself.
         */
        private final boolean noOperation;
        /**
         * Index into the call's parameter array, set only for getter chains; -1 means no usable
         * index was found.
         */
        private final int paramIndex;
	/**
	 * For getter chains this is the part after the leading index; for every other type it is the
	 * whole operation string.
	 */
	private final String getter;
        /**
         * Built from the same two fields that equals compares, which keeps hashCode consistent
         * with equals; for example, type 7 with a null operation hashes to 259.
         */
        private final int hash;

        public CustomObjectExtractor(final int type, final String op) {
            operationType = type;
            operation = op;
            noOperation = StringOperations.isEmpty(operation);
            int p = -1;
            String g = null;

            if (!noOperation) {
                if (operationType == GETTER_CHAIN) {
                    // An operation of just '2' gives index 2 and no getter, so the parameter
                    // itself is returned.
                    p = StringOperations.safeParseInteger(operation, -1);

                    // If p is not a number, try to parse more getters, starting with integer
                    if (p == -1) {
                        // For '1.getName' the split at the first dot gives index 1 and getter
                        // chain 'getName'; text without a leading number, such as 'getName',
                        // leaves the index at -1.
                        final String[] splits = StringRegexOperations.split(operation, "\\.", 2);
                        if (splits.length >= 2) {
                            p = StringOperations.safeParseInteger(splits[0], -1);
                            g = splits[1];
                        }
                    }
                } else {
                    g = operation;
                }
            }

            paramIndex = p;
            getter = g;
            hash = (type*37) + (operation == null ? 0 : operation.hashCode());
        }

        /**
         * Returns null for type 0, unknown types and exceptions caught here; for a getter chain
         * whose index is past the argument count it returns definitionName, for example index 3 on
         * a two-argument method.
         */
        public Object extractValue(Object invokedObject, String className, String methodName, Object[] paramValues, String definitionName) {
            if (logger.isDebugEnabled())
                logger.debug("extracting application object" +
                        " for Operation Type[" + operationType + "]"+
                        " Operation ["+ operation + "]");

            try {
                String s;
                switch(operationType) {
                    case 0:
                        return null;
                    case GETTER_CHAIN:
                        // getter chain if any
                        if (noOperation) return null;

                        // Attempt to fast-track from well known getter sequences
                        Object result = fastTrackGetterChainEvaluation(paramValues);
                        // A null fast-track result also covers a failed attempt, so the general
                        // path still runs.
                        if (result != null) return result;

                        if (paramIndex != -1) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("extracting object - ENV : " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) + ", index [" + paramIndex + "], getter [" + getter + "], baseName [" + definitionName + "]");
                            }

                            // An index past the end of the arguments is not treated as an error:
                            // the definition name comes back as the fallback value.
                            if (paramValues.length > paramIndex) {
                                return evaluate(paramValues[paramIndex], definitionName);
                            }
                            logger.debug("invalid index specified [" + paramIndex + "] , method only has [" + paramValues.length + "]");
                            return definitionName;
                        } else {
                            return null;
                        }
                    case METHOD_PARAM:
                        // getter chain if any
                        if (noOperation) return invokedObject;

                        if (logger.isDebugEnabled())
                            logger.debug("extracting object - ENV : " +
                                    MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues, null, null) +
                                    ", index [" + paramIndex + "], getter [" + getter + "], baseName [" + definitionName + "]");

                        // For this type the whole operation string is the getter chain, applied to
                        // the invoked object rather than a parameter; a null invoked object yields
                        // definitionName.
                        return evaluate(invokedObject, definitionName);
                    case FULL_CLASS_NAME:
                        // The name is passed through fixLambdaClassName, which trims lambda class
                        // names after their last '$'.
                        return fixLambdaClassName(ReflectionUtilityCommon.getClassFullName(invokedObject, className));

                    case CLASS_SIMPLE_NAME:
                        return fixLambdaClassName(getSimpleClassName(invokedObject, className));
                    case THREAD_ID:
                        return String.valueOf(ThreadUtil.getThreadId(Thread.currentThread()));
                    case THREAD_NAME:
                        return ThreadUtil.getName(Thread.currentThread());
                    case METHOD_NAME:
                        return methodName;
                    case CLASS_DOT_METHOD:
                        // Uses the invoked object's runtime class when there is one, whereas
                        // FULL_CLASS_DOT_METHOD below always uses the className argument.
                        return fixLambdaClassName(getSimpleClassName(invokedObject, className)) + "." + methodName;
                    case FULL_CLASS_DOT_METHOD:
                        // This is the only branch that breaks out of the switch; its value reaches
                        // the caller through s.
                        s = fixLambdaClassName(className) + "." + methodName;
                        break;
                    default:
                        return null;
                }
                return s;
            } catch (final Exception e) {
                logger.warn("Error extracting object", e);
            }

            return null;
        }

        /**
         * Handles operation '0.getClass().getSimpleName()' directly instead of through the general
         * getter chain; other operations yield null, and so do a null first argument or an empty
         * argument array, the last two after a logged warning.
         */
        private Object fastTrackGetterChainEvaluation(Object[] paramValues) {
            Object result = null;
            try {
                if ("0.getClass().getSimpleName()".equals(operation)) {
                    result = ReflectionUtility.getClassSimpleName(paramValues[0].getClass());
                }
            } catch (Exception r) {
                logger.warn("Failing to evaluate " + operation, r);
            }

            return result;
        }

        /**
	 * evaluate the object - invokes the simple getter chain on it if one is configured
	 *
	 * @param baseObject
	 * @param baseName returned when baseObject is null or the getter fails
	 * @return result of the getter chain, or the object itself
	 */
	private Object evaluate(final Object baseObject, String baseName) {
        try {
            if (baseObject == null) return baseName;

            if (StringOperations.isEmpty(this.getter)) {
                return baseObject;
            }

            return ReflectionUtility.invokeSimpleGetterRecursiveWithString(baseObject, getter);
        } catch (final Exception e) {
            logger.warn("Error getting name from method", e);
        }

        return baseName;
    }

	/**
	 * Prefers the invoked object's runtime class; without an object it strips the package from
	 * className, so 'a.b.Order' becomes 'Order' and a name without dots is returned whole.
	 */
	private String getSimpleClassName(Object invokedObject, String className) {
		if( invokedObject != null ) {
			return ReflectionUtility.getClassSimpleName( invokedObject.getClass() );
		} else {    // Next best thing if invokedObject is null
			return className.substring((className.lastIndexOf('.') + 1));
		}
	}

	/**
	 * Cuts a name containing '$$Lambda$' just after its last '$', so 'Foo$$Lambda$12/345' becomes
	 * 'Foo$$Lambda$'; other names and null pass through unchanged.
	 */
	public static String fixLambdaClassName(String className) {
	    String result = className;

	    if (className != null) {
	        int lastDollarForLambda = className.lastIndexOf('$');
	        if (lastDollarForLambda >= 0 && className.contains("$$Lambda$")) {
	            result = className.substring(0, lastDollarForLambda + 1);
            }
        }

	    return result;
    }

	/**
	 * True for the two types whose value comes from the current thread rather than from the call's
	 * class, method or arguments.
	 */
	public boolean isThreadBased() {
		return operationType == THREAD_ID || operationType == THREAD_NAME;
	}

	@Override
	public int hashCode() {
            return hash;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null)
			return false;
		// Requires exactly the same class, so a subclass instance never equals a base instance
		// even when the fields match.
		if (o.getClass() != this.getClass())
			return false;

            final CustomObjectExtractor other = (CustomObjectExtractor)o;
            return operationType == other.operationType && StringOperations.eqOrNull(operation, other.operation);
	}

}
