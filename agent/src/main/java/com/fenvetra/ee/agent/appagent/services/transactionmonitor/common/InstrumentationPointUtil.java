/*
 * Pulls a value out of an intercepted method call and turns it into a string or an object, then
 * uses those values to decide whether a call matches configured conditions. getObjectToTransform
 * picks the source that the gatherer config names: the invoked object, a parameter by position, or
 * the return value. transform then applies the transformer type: a field read, a getter chain, the
 * simple class name, the object itself, or a fixed user-defined name. matchMethod compares each
 * stringified result against a StringMatch, and matchClass and matchClassUsingStringMatch test the
 * gathered object's class. An optional DataGathererErrorCheck is marked invalid on failures, so
 * callers can tell an error apart from an ordinary value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.InvalidActivityXmlConfigException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.NoStackTraceThrowable;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.Serializable;

public class InstrumentationPointUtil {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.InstrumentationPointUtil");
    /**
     * Used only by extractObjectForMethod, so correlation tracing can be turned on apart from the
     * general logger.
     */
    private static final IADLogger correlationLogger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.correlation.InstrumentationPointUtil");

    /**
     * Overload with no error checker and no boolean-to-metric conversion.
     */
    public static String getDataForMethod(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Object returnValue,
            MethodInvocationDataGathererConfig invocationTransformerConfig) {
        return getDataForMethod(invokedObject, className, methodName,
                paramValues, returnValue, invocationTransformerConfig, null, false);
    }

    /**
     * Overload with no error checker; failures are only logged.
     */
    public static String getDataForMethod(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Object returnValue,
            MethodInvocationDataGathererConfig invocationTransformerConfig,
            boolean returnMetricValue) {

        return getDataForMethod(invokedObject, className, methodName,
                paramValues, returnValue, invocationTransformerConfig, null,
                returnMetricValue);
    }

    /**
     * Overload that reports failures into result but leaves Boolean results as their plain string
     * form.
     */
    public static String getDataForMethod(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Object returnValue,
            MethodInvocationDataGathererConfig invocationTransformerConfig,
            DataGathererErrorCheck result) {
        return getDataForMethod(invokedObject, className, methodName,
                paramValues, returnValue, invocationTransformerConfig, result, false);
    }

	/**
	 * Main overload: gathers the source object, transforms it, then stringifies the result. It
	 * returns null when nothing could be gathered, for example an invoked-object gatherer on a
	 * static method, a position past the parameter list, or a null return value. A
	 * user-defined-name transformer is the exception, because its output does not depend on any
	 * object.
	 */
	public static String getDataForMethod(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Object returnValue,
            MethodInvocationDataGathererConfig invocationTransformerConfig,
            DataGathererErrorCheck result, boolean returnMetricValue) {

		ObjectDataTransformer objectDataTransformer = invocationTransformerConfig
				.getObjectDataTransformer();
        // A user-defined-name transformer ignores the object, so gathering is skipped and a null
        // transformee is allowed through.
        boolean transformerTypeObjectAgnostic = isTransformerTypeObjectAgnostic(objectDataTransformer);
		Object transformee = transformerTypeObjectAgnostic ? null : getObjectToTransform(
				invokedObject, className, methodName, paramValues, returnValue,
				invocationTransformerConfig, result);
        if(transformee == null && !transformerTypeObjectAgnostic) {
			return null;
		}
		Object oResult = transform(transformee, objectDataTransformer, result);
        // Turns booleans into "1" or "0" so the value can serve as a numeric metric; for example,
        // a getter returning Boolean.FALSE yields "0".
        if(returnMetricValue && oResult instanceof Boolean){
            oResult = ((Boolean)oResult).booleanValue() ? "1" : "0";
        }
		return stringify(oResult);
	}

	/**
	 * The type string is compared with equals on the value from getTransformerType, so a null type
	 * throws NullPointerException.
	 */
	private static boolean isTransformerTypeObjectAgnostic(ObjectDataTransformer objectDataTransformer) {
		return objectDataTransformer.getTransformerType().equals("USER_DEFINED_NAME_OBJECT_DATA_TRANSFORMER_TYPE");
	}

	/**
	 * Strings pass through unchanged; every other value, arrays included, is rendered by
	 * ArrayUtils.arrayFriendlyToString.
	 */
	private static String stringify(Object o) {
		if(o instanceof String) {
			return (String) o;
		}
		return ArrayUtils.arrayFriendlyToString(o);
	}

	/**
	 * Transforms an object the caller has already gathered, skipping the gatherer step entirely.
	 */
	public static String getTransformedResult(Object transformee,
			ObjectDataTransformer transformer, DataGathererErrorCheck result) {
		Object oResult = transform(transformee, transformer, result);
		return stringify(oResult);
	}

    /**
     * Unlike the main overload, this one does not skip gathering for user-defined-name
     * transformers, so a null gathered object returns null even for that type.
     */
    public static String getDataForMethod(
            MethodExecutionEnvironment env,
            MethodInvocationDataGathererConfig invocationTransformerConfig) {
        Object transformee = getObjectToTransform(env, invocationTransformerConfig);
        if (transformee != null) {
            return transform(transformee, invocationTransformerConfig.getObjectDataTransformer());
        }
        return null;
    }

    /**
     * Overload with no class validation, so any gathered object is transformed.
     */
    public static Object extractObjectForMethod(
        Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        Object returnValue,
        MethodInvocationDataGathererConfig invocationTransformerConfig)
    {
        return extractObjectForMethod(invokedObject, className, methodName,
                paramValues, returnValue, invocationTransformerConfig, null);
    }
 
    /**
     * Gathers the source object and, if validationClassName is null or equals the runtime class
     * name exactly, returns transformToObject's raw result rather than a string. A subclass does
     * not pass validation. Returns null when nothing was gathered or the name differs.
     */
    public static Object extractObjectForMethod(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Object returnValue,
            MethodInvocationDataGathererConfig invocationTransformerConfig, String validationClassName) {
        Object transformee = getObjectToTransform(invokedObject, className, methodName,
            paramValues, returnValue, invocationTransformerConfig);

        // The trace string is built only when trace is enabled, which avoids class-name lookups on
        // every call.
        if (correlationLogger.isTraceEnabled()) {
            final String transformeeType = (transformee == null) ? "null" : ReflectionUtilityCommon.getName(transformee.getClass());
            correlationLogger.trace("extractObjectForMethod: transformee is " + transformeeType + ", validationClassName=" + validationClassName);
        }

        if (transformee != null)
        {
            if (validationClassName == null || ReflectionUtilityCommon.getName(transformee.getClass()).equals(validationClassName))
            {
                return transformToObject(transformee, invocationTransformerConfig.getObjectDataTransformer());
            }
            else if (validationClassName != null && correlationLogger.isDebugEnabled())
            {
                correlationLogger.debug("extractObjectForMethod: candidate object " + ReflectionUtilityCommon.getName(transformee.getClass()) + " not transformed because validation failed: expected " + validationClassName + ", got " + transformee.getClass());
            }
        }

        return null;
    }

    /**
     * Overload with no error checker; gathering problems are only logged.
     */
    public static Object getObjectToTransform(
        Object invokedObject,
        String className,
        String methodName,
        Object[] paramValues,
        Object returnValue,
        MethodInvocationDataGathererConfig invocationTransformerConfig)
    {
        return getObjectToTransform(invokedObject, className, methodName,
                paramValues, returnValue, invocationTransformerConfig, null);
    }

    /**
     * Chooses the source by the gatherer type string. An unrecognised type returns null without
     * marking result invalid. A null return value passes through as null and is not treated as an
     * error either.
     */
    public static Object getObjectToTransform(
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Object returnValue,
            MethodInvocationDataGathererConfig invocationTransformerConfig, DataGathererErrorCheck result) {
        Object transformee = null;
        String type = invocationTransformerConfig.getGathererType();
        if (type.equals("INVOKED_OBJECT_GATHERER_TYPE")) {

            // A missing invoked object is treated as a static method, as the warning says, and
            // marks result invalid.
            if (invokedObject == null) {
                if (result != null) {
                    result.setValid(false);
                    result.setErrorMessage("CANNOT EVALUATE: Invalid configuration specified, invokedObject is null");
                }
                String message = String
                        .format(
                                "Invalid configuration, invoked object gatherer defined on a static method[%s.%s]",
                                className, methodName);
                // NoStackTraceThrowable carries the message into the log without a full stack
                // trace.
                logger.warn(message, new NoStackTraceThrowable(message));
                return null;
            }
            transformee = invokedObject;
        } else if (type.equals("POSITION_GATHERER_TYPE")) {
            int transformerPosition = invocationTransformerConfig.getPosition();
            // Position is zero-based: with two parameters, position 2 fails because the length, 2,
            // is not greater than 2. A null array fails the same check.
            if (paramValues == null || paramValues.length <= transformerPosition) {
                if (result != null) {
                    result.setValid(false);
                    result.setErrorMessage("CANNOT EVALUATE: Invalid parameter specified");
                }
                // A null parameter array is reported as length 0 in the warning.
                int paramLength = paramValues != null ? paramValues.length : 0;
                String message = String
                        .format(
                                "Invalid configuration, could not find method parameter at index[%d], maximum length of parameters for method [%s] is [%d]",
                                transformerPosition, methodName, paramLength);
                logger.warn(message, new NoStackTraceThrowable(message));
                return null;
            }
            transformee = paramValues[invocationTransformerConfig.getPosition()];
        } else if (type.equals("RETURN_VALUE_GATHERER_TYPE")) {
            if (logger.isDebugEnabled()) {
                logger.debug("Getting transformee from return value, val="
                        + returnValue);
            }
            transformee = returnValue;
        }
        return transformee;
    }

    /**
     * Unpacks the execution environment; no error checker is passed, so failures are only logged.
     */
    public static Object getObjectToTransform(
            MethodExecutionEnvironment env,
            MethodInvocationDataGathererConfig invocationTransformerConfig) {
        return getObjectToTransform(env.getInvokedObject(), env.getClassName(),
                env.getMethodName(), env.getParamValues(), env.getReturnValue(),
                invocationTransformerConfig);
    }

    /**
     * String form of transform with no error checker.
     */
    public static String transform(Object transformee,
            ObjectDataTransformer transformer) {
		Object result = transform(transformee, transformer, null);
		return stringify(result);
    }

	/**
	 * Dispatches on the transformer type. Field and getter failures mark result invalid and return
	 * "" instead of throwing, which lets matchMethod reject the condition through the invalid flag
	 * rather than the value. An unrecognised type also returns "", but without marking anything
	 * invalid.
	 */
	public static Object transform(Object transformee,
			ObjectDataTransformer transformer, DataGathererErrorCheck result) {
		if (transformer.getTransformerType().equals(
				"FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE")) {
            try {
                // Field lookup also searches superclasses, unlike the field read in
                // transformToObject.
                boolean scanSuperClass = true;
                return ReflectionUtility.getField(transformee,
                        transformer.getFieldName(), scanSuperClass);
            } catch (ReflectionException rEx) {
                if (result != null) {
                    result.setValid(false);
                    result.setErrorMessage("CANNOT EVALUATE: Error getting data from field ["
                            + transformer.getFieldName() + "]");
                }
                // A ReflectionException flagged isCached is not logged, though result is still
                // marked invalid above.
                if(!rEx.isCached()) {
                    logger.warn("Error getting data from field ["
                            + transformer.getFieldName() + "]", rEx);
                }
                return "";
            } catch (Exception e) {
                if (result != null) {
                    result.setValid(false);
                    result.setErrorMessage("CANNOT EVALUATE: Error getting data from field ["
                            + transformer.getFieldName() + "]");
                }
				logger.warn("Error getting data from field ["
						+ transformer.getFieldName() + "]", e);
				return "";
			}

		}
		if (transformer.getTransformerType()
				.equals(
						"GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE")) {
			try {
                // Walks the configured getter chain; result is passed along so the utility can
                // record its own failures.
                return ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(transformee,
                                transformer.getObjectStateGetterMethods(),
                                result);
            } catch (Exception e) {
                if (result != null) {
                    result.setValid(false);
                    result
                            .setErrorMessage("CANNOT EVALUATE: Error getting data from specified method parameter");
                }
                logger.warn("Error getting data from method parameter for method ["
                        + CollectionHelper
                                .arrayToString(transformer
                                        .getObjectStateGetterMethods())
                        + "] from object "
                        + ReflectionUtility.getClassSimpleName(transformee
                                .getClass()), e);
                return "";
            }

		}
		if (transformer.getTransformerType().equals(
				"SIMPLE_CLASS_NAME_OBJECT_DATA_TRANSFORMER_TYPE")) {
			Class clazz = transformee.getClass();
			// Anonymous classes are reported by their full name instead of the simple name.
			if (ReflectionUtilityCommon.isAnonymousClass(clazz)) {
				return ReflectionUtilityCommon.getName(clazz);
			}
			return ReflectionUtilityCommon.getClassSimpleName(clazz);
        }
        //returns the object itself
        else if (transformer.getTransformerType().equals(
				"TO_STRING_OBJECT_DATA_TRANSFORMER_TYPE")) {
            // Returns the object unchanged; callers such as the String-returning transform
            // stringify it afterwards.
            return transformee;
		} else if (transformer.getTransformerType().equals(
				"USER_DEFINED_NAME_OBJECT_DATA_TRANSFORMER_TYPE")) {
			// The fixed configured name is returned whatever the transformee is, which is why the
			// main getDataForMethod overload may skip gathering.
			return transformer.getUserDefinedName();
		}
		return "";
    }

    /**
     * Object-returning counterpart of transform used for extraction: on failure, and for any type
     * other than field or getter, it returns the transformee itself instead of "". It takes no
     * error checker, so failures are only logged.
     */
    public static Object transformToObject(Object transformee, ObjectDataTransformer transformer) {
        if (transformer.getTransformerType().equals(
                "FIELD_NAME_OBJECT_DATA_TRANSFORMER_TYPE")) {
            try {
                // This field read does not pass the scanSuperClass flag that transform uses.
                return ReflectionUtility.getField(transformee, transformer.getFieldName());
            } catch (ReflectionException rEx) {
                if(!rEx.isCached()) {
                    logger.warn("Error getting data from field [" + transformer.getFieldName() + "]", rEx);
                }
                return transformee;
            } catch (Exception e) {
                logger.warn("Error getting data from field [" + transformer.getFieldName() + "]", e);
                return transformee;
            }
        }
        if (transformer.getTransformerType().equals(
                "GETTER_METHODS_OBJECT_DATA_TRANSFORMER_TYPE")) {
            try {
                return ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(transformee,
                               transformer.getObjectStateGetterMethods());
            } catch (Exception e) {
                logger.warn("Error getting data from method parameter for method ["
                        + CollectionHelper.arrayToString(transformer.getObjectStateGetterMethods())
                        + "] from object "
                        + ReflectionUtility.getClassSimpleName(transformee.getClass()), e);
                return transformee;
            }
        }
        return transformee;
    }

    /**
     * Unpacks the execution environment, including the thrown exception and return value, into the
     * full overload.
     */
    public static boolean matchMethod(POJOMethodDefinition methodDefinition,
            MethodExecutionEnvironment methodEnv) {
        return matchMethod(methodDefinition, methodEnv.getInvokedObject(),
                methodEnv.getClassName(), methodEnv.getMethodName(), methodEnv
                        .getParamValues(), methodEnv.getThrownException(), methodEnv.getReturnValue());
    }

    /**
     * Overload for calls with no thrown exception or return value; both are passed as null.
     */
    public static boolean matchMethod(POJOMethodDefinition methodDefinition,
            Object invokedObject, String className, String methodName,
            Object[] paramValues) {
        return matchMethod(methodDefinition, invokedObject, className,
                methodName, paramValues, null, null);
    }

    /**
     * Matches using the match conditions held by the method definition.
     */
    public static boolean matchMethod(POJOMethodDefinition methodDefinition,
            Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue) {
        return matchMethod(methodDefinition.getMatchConditions(), invokedObject, className, methodName, paramValues, thrownException, returnValue);
    }

    /**
     * Every condition gathers its own target and all must pass. A null array means no constraint
     * and returns true, and so does an empty array. A null target fails at once. For MATCHES_CLASS
     * this variant tests assignability, so subclass instances match.
     */
    public static boolean matchClass(ClassMatchCondition[] classMatchConditions, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {

        if (null == classMatchConditions) {
            return true;
        }

        for (int i = 0; i < classMatchConditions.length; i++) {
            ClassMatchCondition classMatchCondition = classMatchConditions[i];
            Object target = extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, classMatchCondition.getDataGathererConfig());

            if (null == target) {
                return false;
            }

            if (!matchClass(classMatchCondition, target, false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * isStringMatch only affects MATCHES_CLASS, choosing exact class-name equality over
     * assignability. Any exception from reflection is logged and counts as no match.
     */
    private static boolean matchClass(ClassMatchCondition classMatchCondition,
                                      Object target, boolean isStringMatch) {
        try {
            if (POJOMatchType.IMPLEMENTS_INTERFACE.equals(classMatchCondition
                    .getMatchType())) {
                return ReflectionUtility
                        .declaresInterfaceRecursively(target.getClass(),
                                classMatchCondition.getMatchPattern());
            } else if (POJOMatchType.MATCHES_CLASS.equals(classMatchCondition
                    .getMatchType())) {
                if (isStringMatch) {
                    return classMatchCondition.getMatchPattern().equals(ReflectionUtility.getClassName(target.getClass()));
                } else {
                    return ReflectionUtility.isAssignableFrom(
                            classMatchCondition.getMatchPattern(), target);
                }

            } else if (POJOMatchType.INHERITS_FROM_CLASS
                    .equals(classMatchCondition.getMatchType())) {
                return ReflectionUtility.declaresSuperClass(target.getClass(),
                        classMatchCondition.getMatchPattern());
            } else if (POJOMatchType.HAS_CLASS_ANNOTATION
                    .equals(classMatchCondition.getMatchType())) {
                return ReflectionUtility.hasAnnotation(target.getClass(),
                        classMatchCondition.getMatchPattern());
            } else {
                // Should never get here. Nevertheless, something is wrong
                return false;
            }
        } catch (Exception e) {
            // We ignore and move on.Returns false
            logger
                    .error(
                            "Error matching class for classMatchCondition [ "
                                    + classMatchCondition + "], target ["
                                    + target + "] ", e);
            return false;
        }
    }

    /**
     * All conditions must match, in order, and the first failure returns false. A null array
     * returns true. Each condition's gathered value is stringified and tested with its
     * StringMatch. A condition also fails when gathering or transforming marked the data invalid,
     * even if the resulting value would have matched.
     */
    public static boolean matchMethod(
            MethodInvocationDataMatchCondition[] matchConditions,
            Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue) {

        if (matchConditions == null) {
            return true;
        }
        boolean isDebugEnabled = logger.isDebugEnabled();
        StringMatch toMatch;
        MethodInvocationDataGathererConfig matchConfig;
        // A single checker is shared across conditions to avoid allocating one per iteration.
        DataGathererErrorCheck dataValidityChecker = new DataGathererErrorCheck();
        for (MethodInvocationDataMatchCondition matchCondition : matchConditions) {
            toMatch = matchCondition.getMatch();
            matchConfig = matchCondition.getMethodDataGathererConfig();
            // Reset before each condition so validity reflects only that condition's gather and
            // transform.
            dataValidityChecker.setValid(true);
            String methodResult = getDataForMethod(invokedObject, className,
                    methodName, paramValues, returnValue, matchConfig, dataValidityChecker);

            if (isDebugEnabled) {
                logger.debug("method result for match [" + methodResult
                        + "], compare with to match [" + toMatch + "]");
            }
            if (!dataValidityChecker.isValid()
                    || !toMatch.matchString(methodResult)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same flow as matchClass, but MATCHES_CLASS requires the gathered object's class name to
     * equal the pattern exactly, so a subclass instance does not match.
     */
    public static boolean matchClassUsingStringMatch(ClassMatchCondition[] classMatchConditions, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {
        if (null == classMatchConditions) {
            return true;
        }

        for (int i = 0; i < classMatchConditions.length; i++) {
            ClassMatchCondition classMatchCondition = classMatchConditions[i];
            Object target = extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, classMatchCondition.getDataGathererConfig());

            if (null == target) {
                return false;
            }
            if (!matchClass(classMatchCondition, target, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty input returns null, not an empty array. Each name goes through
     * getParamForReflection: a blank or "null" entry gives a null element, and an unsupported name
     * throws. For example, {"String", "int"} throws because "int" is not in the supported set.
     */
    public static Class[] getParamClasses(String[] types) {
        if (null != types && types.length > 0) {
            Class[] paramClasses = new Class[types.length];
            Class paramClass;
            for (int i = 0; i < types.length; i++) {
                paramClass = getParamForReflection(types[i]);
                paramClasses[i] = paramClass;
            }
            return paramClasses;
        }
        return null;
    }

    /**
     * Names are compared without regard to case. Only six types are recognised: String,
     * Serializable, Integer, Short, Object and String[], each in simple or fully qualified form.
     */
    private static Class getParamForReflection(String param) {
        if (param == null || StringOperations.isEmpty(param)
                || StringOperations.eqIgnoresCase(param, "null")) {
            return null;
        }
        if (StringOperations.eqIgnoresCase(param, "String")
                || StringOperations.eqIgnoresCase(param, "java.lang.String")){
            return String.class;
        }
        else if (StringOperations.eqIgnoresCase(param, "Serializable")
                || StringOperations.eqIgnoresCase(param, "java.io.Serializable")){
            return Serializable.class;
        }
        else if (StringOperations.eqIgnoresCase(param, "Integer")
                || StringOperations.eqIgnoresCase(param, "java.lang.Integer")){
            return Integer.class;
        }
        else if (StringOperations.eqIgnoresCase(param, "Short")
                || StringOperations.eqIgnoresCase(param, "java.lang.Short")){
            return Short.class;
        }
        else if (StringOperations.eqIgnoresCase(param, "Object")
                || StringOperations.eqIgnoresCase(param, "java.lang.Object")){
            return Object.class;
        }
        else if (StringOperations.eqIgnoresCase(param, "String[]")
            || StringOperations.eqIgnoresCase(param, "java.lang.String[]")
            || StringOperations.eqIgnoresCase(param, "[Ljava.lang.String")
            || StringOperations.eqIgnoresCase(param, "[Ljava/lang/String")){
            return String[].class;
        } else {
            // Unsupported names fail fast with a configuration exception instead of mapping to
            // null.
            throw new InvalidActivityXmlConfigException("Invalid param type : "
                    + param);
        }
    }

}
