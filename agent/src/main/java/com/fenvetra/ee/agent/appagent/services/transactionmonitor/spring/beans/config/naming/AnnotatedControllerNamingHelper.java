/*
 * Builds a transaction name for a Spring MVC annotated controller call. It combines the invoked
 * object's bean ID with the first value of the Spring RequestMapping annotation on the invoked
 * method, found by reflection. The bean ID comes from BeanResolveInterceptor, keyed by the runtime
 * class name. The annotation is searched among that class's public methods by method name. With a
 * mapping, bean ID and mapping are joined by a slash; without one, bean ID and method name are
 * joined by a dot.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.BeanResolveInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;

public class AnnotatedControllerNamingHelper {
    private static final IADLogger    logger                      = ADLoggerFactory.getLogger("com.fenvetra.AnnotatedControllerNamingHelper");
    public static final String DOT_SEPARATOR = ".";
    public static final String SLASH_SEPARATOR = "/";



    /**
     * Any exception, including a null invoked object, is caught below and logged as a warning, and
     * the method then returns null.
     */
    public static String getDiscoveredName( MethodExecutionEnvironment methodEnvironment){
        try{
            StringBuilder sb = new StringBuilder();

             // use bean id vs fully qualified classname

            String classLevelmapping = null;
            String methodLevelMapping = null;
            String beanID = null;

            // May be null when BeanResolveInterceptor has no ID for this class name; the branches
            // below handle that case separately.
            beanID = BeanResolveInterceptor.getBeanID(methodEnvironment.getInvokedObject().getClass().getName());

            // getMethods covers public methods, inherited ones included, and matching is by name
            // only. With overloads, the first same-named method whose RequestMapping has at least
            // one value wins, and only its first value is used.
            final Method[] methodList = methodEnvironment.getInvokedObject().getClass().getMethods();
            for (Method method : methodList){
                // A ReflectionException on one candidate method only skips that method, so the
                // search moves on to the next one.
                try{
                    if (method.getName().equals(methodEnvironment.getMethodName())){

                       Object methodValueArr = ReflectionUtility.getAnnotationElement(method, "org.springframework.web.bind.annotation.RequestMapping", "value");
                       if(methodValueArr != null){
                           String[] values = (String[])methodValueArr;
                           if (values != null && values.length > 0){
                               methodLevelMapping = values[0];
                               break;
                           }
                       }

                    }
                }catch (ReflectionException e) {
                    // do nothing , we will continue
                }
            }

            if (classLevelmapping != null){
                if (methodLevelMapping != null){
                    sb.append(classLevelmapping);
                    if (!methodLevelMapping.startsWith (SLASH_SEPARATOR)){
                        sb.append(SLASH_SEPARATOR);
                    }
                    sb.append(methodLevelMapping);
                }else{
                    sb.append(classLevelmapping);
                    sb.append(SLASH_SEPARATOR);
                    sb.append(methodEnvironment.getMethodName());
                }
            }else{
             // check method level mapping, if none , begin name with bean id , append method name
                   if (methodLevelMapping != null){
                       if (beanID != null){
                           sb.append (beanID);
                           if (!methodLevelMapping.startsWith (SLASH_SEPARATOR)){
                               sb.append(SLASH_SEPARATOR);
                           }
                       }
                       sb.append(methodLevelMapping);
                   }else{
                       // No mapping was found, so bean ID orderController and method list give
                       // "orderController.list". A null bean ID is appended by StringBuilder as
                       // the text "null".
                       sb.append(beanID);
                       sb.append(DOT_SEPARATOR);
                       sb.append(methodEnvironment.getMethodName());
                   }
            }

            if (logger.isDebugEnabled()){
                logger.debug("Returning Discovered NAME ->" + sb.toString());
            }
            // An empty result is possible only when a null bean ID meets an empty mapping value;
            // it is turned into null.
            if (sb.length() != 0){
                return sb.toString();
            }

        }catch(Exception e){
            logger.warn("Exception generating discovered name", e );
        }

        return null;



    }

}
