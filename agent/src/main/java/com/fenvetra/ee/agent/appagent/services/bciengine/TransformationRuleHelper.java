package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.InterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ModuleNameMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.POJOMatchTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.POJOMethodDefinitionBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Helper methods to create class/method filters for transformation rules
 * and to look up interceptor classes.
 */
public class TransformationRuleHelper {

    /**
     * Creates a <code>ClassMethodFilter</code> based on the parameters
     * @param matchType<code>POJOMatchTypeBoot</code> POJO match type
     * @param className <code>String</code> the name of the class
     * @param methodName <code>String</code> the name of the method
     * @param methodParams <code>List<String></code> the list of method parameters
     * @param matchNoArgsOnly <code>boolean</code> if set to true, will only
     * match no args
     * @param returnType <code>String</code> return value of the method
     * @param moduleName <code>String</code> module name to match, or null for any module
     * @param anxLogger <code>IADLogger</code> logger
     * @param java9Util <code>IJava9Util</code> java9 util
     * @return <code>ClassMethodFilter</code> the constructed filter
     */
    public static ClassMethodFilter createClassMethodFilter(POJOMatchTypeBoot matchType, String className, String methodName,
                                                      List<String> methodParams, boolean matchNoArgsOnly, String returnType, String moduleName,
                                                      IADLogger anxLogger, IJava9Util java9Util) {
        ClassMethodFilter retVal = null;
        // A null matchType makes this switch throw NullPointerException before any filter is
        // built.
        switch (matchType) {
            case MATCHES_CLASS:
                // matchNoArgsOnly takes priority over any listed parameters: when it is true, the
                // name-only filter is built even if methodParams is non-empty. Only this match
                // type honours the flag; the other three cases ignore it.
                if (matchNoArgsOnly || methodParams == null || methodParams.isEmpty())
                    retVal = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName),
                                                      matchNoArgsOnly);
                else
                    retVal = new MatchClassNameFilter(className, getMethodInfo(methodName, methodParams, returnType));
                // The isDebugEnabled guard avoids building the message string when debug logging
                // is off.
                if (anxLogger.isDebugEnabled())
                    anxLogger.debug("added match class name rule for[" + className + "] - method name [" + methodName + "]");
                break;
            case IMPLEMENTS_INTERFACE:
                // A null or empty parameter list means the method is matched by exact name alone,
                // so all overloads with that name match.
                if (methodParams == null || methodParams.isEmpty())
                    retVal = new MatchInterfaceFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                else
                    retVal = new MatchInterfaceFilter(className, getMethodInfo(methodName, methodParams, returnType));
                if (anxLogger.isDebugEnabled())
                    anxLogger.debug("added match interface rule for[" + className + "] - method name [" + methodName + "]");
                break;
            case INHERITS_FROM_CLASS:
                if (methodParams == null || methodParams.isEmpty())
                    retVal = new MatchSuperClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                else
                    retVal = new MatchSuperClassNameFilter(className, getMethodInfo(methodName, methodParams, returnType));
                if (anxLogger.isDebugEnabled())
                    anxLogger.debug("added matches inherits class rule for[" + className + "] - method name [" + methodName + "]");
                break;
            case HAS_CLASS_ANNOTATION:
                if (methodParams == null || methodParams.isEmpty())
                    retVal = new MatchClassAnnotationFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, methodName));
                else
                    retVal = new MatchClassAnnotationFilter(className, getMethodInfo(methodName, methodParams, returnType));
                if (anxLogger.isDebugEnabled())
                    anxLogger.debug("added match class annotation rule for[" + className + "] - method name [" + methodName + "]");
                break;
            default:
                throw new IllegalArgumentException("Invalid POJOMatchType: " + matchType);
        }

        // The module filter is added only after the switch has produced a filter. A null
        // moduleName means the rule applies to classes in any module. An invalid match type throws
        // in the default case before this point, so retVal is never null here.
        if(moduleName != null){
            retVal.addModuleNameFilter(new ModuleNameMatchClassFilter(new StringMatchBoot(StringMatchBootType.EQUALS, moduleName), java9Util));
        }

        return retVal;
    }

    /**
     * Look up an Interceptor class by classname in the InterceptorClassRegistry and
     * FastInterceptorClassRegistryBoot
     * @param value <code>String</code> the name of the class to be looked up
     * @return <code>Class< ? extends AMethodInterceptor></code> if the
     * interceptor is found in either registries, return the class, else null
     */
    public static Class<? extends AMethodInterceptor> lookupInterceptorClass(String value) {
        // InterceptorClassRegistry is checked first, so a name present in both registries resolves
        // to its class. The fast registry is consulted only on a miss.
        Class<? extends AMethodInterceptor> interceptorClass = InterceptorClassRegistry.getClass(value);
        if (interceptorClass == null)
            interceptorClass = FastInterceptorClassRegistryBoot.getFastClass(value);
        // Both branches return interceptorClass, so the result is null only when neither registry
        // knows the name.
        if (interceptorClass == null )
            return null;
        else
            return interceptorClass;
    }

    /**
     * Generate the method information
     * @param methodName <code>String</code> the name of the method
     * @param methodParameterTypes <code>List<String></code> the method parameter types
     * @param returnType <code>String</code> the return type (not used)
     * @return <code>MethodInfo</code> the method name and parameter types
     */
    private static MethodInfo getMethodInfo(String methodName, List<String> methodParameterTypes, String returnType) {
        // The return type is accepted but not stored in MethodInfo. Overloads that differ only by
        // return type are therefore matched together.
        MethodInfo methodInfo = new MethodInfo(methodName, methodParameterTypes);
        return methodInfo;
    }
    
    /**
     * Calls the more general <i>createClassMethodFilter</i> method with 
     * the default values for the following parameters: methodParams 
     * (<code>null</code>) matchNoArgsOnly (<code>false</code>),  returnType (<code>null</code>),
     * moduleName (<code>null</code>)
     * @param matchType <code>POJOMatchTypeBoot</code> POJO match type
     * @param className <code>String</code> the name of the class
     * @param methodName <code>String</code> the name of the method
     * @param anxLogger <code>IADLogger</code> logger
     * @param java9Util <code>IJava9Util</code> java9 util
     * @return <code>ClassMethodFilter</code> the constructed filter
     */
    public static ClassMethodFilter createClassMethodFilter(POJOMatchTypeBoot matchType, String className, String methodName,
                                                      IADLogger anxLogger, IJava9Util java9Util) {
        // Because methodParams is null, this always builds a name-only filter that matches every
        // overload, with no module restriction.
        return createClassMethodFilter(matchType, className, methodName, null, false, null, null, anxLogger, java9Util);
    }

    /**
     * Creates a <code>ClassMethodFilter</code> based on the provided parameters
     * @param matchType <code>POJOMatchTypeBoot</code>
     * @param className <code>String</code> the name of the class
     * @param methods <code>List<MethodInfo></code> method information includes the method name and parameters
     * @return <code>ClassMethodFilter</code> the constructed filter
     */
    public static ClassMethodFilter createClassMethodFilter(POJOMatchTypeBoot matchType,
                                                      String className, List<MethodInfo> methods) {
        // Unlike the method-name variants, this one logs nothing and cannot take a module filter.
        // Callers have to add one themselves through addModuleNameFilter on the result.
        switch (matchType) {
            case MATCHES_CLASS:
                return new MatchClassNameFilter(className, methods);
            case IMPLEMENTS_INTERFACE:
                return new MatchInterfaceFilter(className, methods);
            case INHERITS_FROM_CLASS:
                return new MatchSuperClassNameFilter(className, methods);
            case HAS_CLASS_ANNOTATION:
                return new MatchClassAnnotationFilter(className, methods);
            default:
                throw new IllegalArgumentException("Invalid POJOMatchType: " + matchType);
        }
    }

    /**
     * Helper function to construct the filter rule from the POJO Method Definition Boot
     * @param methodDefinitionBoot <code>POJOMethodDefinitionBoot</code> the method definition to build the filter from
     * @param logger <code>IADLogger</code> logger
     * @param java9Util <code>IJava9Util</code> java9 utility
     * @return <code>ClassMethodFilter</code> the constructed filter
     */
    public static ClassMethodFilter createClassMethodFilter(POJOMethodDefinitionBoot methodDefinitionBoot, IADLogger logger, IJava9Util java9Util) {
        // An empty parameter-type array sets matchNoArgsOnly to true, so for a match-class rule
        // the filter matches only the no-argument overload of the method rather than every
        // overload with that name. A non-empty array goes through the MethodInfo path instead. The
        // array is passed to Arrays.asList directly, so a null array fails here.
        ClassMethodFilter classMethodFilter = createClassMethodFilter(methodDefinitionBoot.getMatchType(),
                                                                        methodDefinitionBoot.getClassName(),
                                                                        methodDefinitionBoot.getMethodName(),
                                                                        Arrays.asList(methodDefinitionBoot.getMethodParameterTypes()),
                                                                        methodDefinitionBoot.getMethodParameterTypes().length == 0,
                                                                        null,
                                                                        methodDefinitionBoot.getModuleName(),
                                                                        logger,
                                                                        java9Util);
        return classMethodFilter;
    }
}
