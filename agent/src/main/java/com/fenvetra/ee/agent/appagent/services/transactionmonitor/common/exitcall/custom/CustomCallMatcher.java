/*
 * Maps a running method execution to the first custom-call definition, in list order, that matches
 * it in a shared static list. setConfig installs the list, which CustomCallInterceptor and
 * CustomCallResolver then search on each call; until it is set, every lookup returns null.
 * Instance calls are matched against the runtime class of the invoked object according to the
 * match type. Calls with no invoked object compare the class name and method name exactly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.List;

public class CustomCallMatcher  {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomCallMatcher");

    private static List<CustomCallMarkerData> customCallsConfiguration;

    public static void setConfig(List<CustomCallMarkerData> customCallsConfig){
        customCallsConfiguration = customCallsConfig;
    }

    public static CustomCallMarkerData matchCustomCall(MethodExecutionEnvironment methodEnv){
        if(customCallsConfiguration == null){
            return null;
        }
        for(CustomCallMarkerData customCall : customCallsConfiguration){
            if(methodEnv.getInvokedObject() != null){
                 // For MATCHES_CLASS, the environment's class name is also tried. For example, a
                 // rule on a.Base.send matches when the invoked object is an a.Sub but the
                 // environment reports the class name a.Base.
                 if(matchMethod(methodEnv.getInvokedObject().getClass(), methodEnv.getMethodName(), customCall)
                    || ("MATCHES_CLASS".equals(customCall.getMatchType().name())
                        && matchStaticMethod(methodEnv.getClassName(), methodEnv.getMethodName(), customCall))){
                     return customCall;
                 }
            }else{
                if(logger.isDebugEnabled()){
                    logger.debug("matching static method for class name [" + methodEnv.getClassName() + "] method name [" +methodEnv.getMethodName() + "]");
                }
                if(matchStaticMethod(methodEnv.getClassName(), methodEnv.getMethodName(), customCall)){
                     return customCall;
                }
            }
        }

        return null;
    }

    public static boolean matchMethod(Class cls, String methodName, CustomCallMarkerData customCall){
           if(matchesClass(cls, customCall) &&
              customCall.getMethodName().equals(methodName)){
               return true;
           }

           return false;
    }

    /**
     * MATCHES_CLASS compares Class.getName(), so nested classes need their binary form such as
     * a.Outer$Inner; match types not listed here match nothing.
     */
    private static boolean matchesClass(Class cls, CustomCallMarkerData customCall) {
        switch(customCall.getMatchType())
        {
            case MATCHES_CLASS:
                return customCall.getClassName().equals(cls.getName());
            case IMPLEMENTS_INTERFACE:
                return ReflectionUtility.declaresInterface(cls, customCall.getClassName());
            case INHERITS_FROM_CLASS:
                return ReflectionUtility.declaresSuperClass(cls, customCall.getClassName());
            case HAS_CLASS_ANNOTATION:
                return ReflectionUtility.hasDirectAnnotation(cls, customCall.getClassName());
            default:
                return false;
        }
    }

    /**
     * Ignores the match type, so static calls match only on the exact class name and method name.
     */
    private static boolean matchStaticMethod(String className,String methodName, CustomCallMarkerData customCall){
        if(customCall.getClassName().equals(className) &&
           customCall.getMethodName().equals(methodName)){
            return true;
        }
        return false;

    }


}
