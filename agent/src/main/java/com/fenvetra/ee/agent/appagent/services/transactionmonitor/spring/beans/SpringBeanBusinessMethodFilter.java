/*
 * A method filter that decides which methods of a registered bean class count as business methods.
 * It rejects static methods, constructors, names starting with "set", onMessage, handleRequest,
 * and methods carrying Spring's RequestMapping annotation, and accepts everything else. Every
 * instance equals every other, and BeanResolveInterceptor holds one shared instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AnnotationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class SpringBeanBusinessMethodFilter extends AMethodFilter {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringBeanBusinessMethodFilter");
    
    public static final String CONSTRUCTOR = "<init>";
    public static final String SETTER_PREFIX = "set";
    public static final String JMS_ON_MESSAGE_METHOD= "onMessage";
    public static final String HANDLE_REQUEST_METHOD = "handleRequest";
    /**
     * The checks run in order and the first rejection wins. Because the setter test is a bare
     * prefix, a method named "settle" is rejected as well.
     */
    public boolean matchMethod(MethodInfo methodInfo) {
        if (methodInfo.isStatic()) return false;

        if (methodInfo.getName().equals(CONSTRUCTOR)) return false;

        if (methodInfo.getName().startsWith(SETTER_PREFIX))
            return false;

        if (methodInfo.getName().equals(JMS_ON_MESSAGE_METHOD))
            return false;

        if (methodInfo.getName().equals(HANDLE_REQUEST_METHOD))
            return false;

        // The annotation's JVM type descriptor is compared to the exact RequestMapping descriptor.
        // Other annotations never exclude a method, and a null annotation list skips this check.
        if(methodInfo.getAnnotations() != null ) {
            for(AnnotationInfo annotationInfo : methodInfo.getAnnotations()){
                if(annotationInfo.getDesc().equals("Lorg/springframework/web/bind/annotation/RequestMapping;")){
                    if (logger.isDebugEnabled()) {
                        logger.debug("not adding spring interceptor for method [" +methodInfo.getName() +"]");
                    }
                    return false;
                }
            }
        }
        return true;

    }


    /**
     * Loads MethodInfo ahead of time so the class is already available when matchMethod runs.
     */
    public void preLoadReferencedClasses() throws ClassNotFoundException {
        Class.forName(MethodInfo.class.getName());
    }

    /**
     * instanceof is already false for null. All instances are equal, which is consistent with a
     * hashCode that depends only on the class name.
     */
    public boolean equals(Object o) {
        return o!= null && o instanceof SpringBeanBusinessMethodFilter;
    }

    public int hashCode() {
        return SpringBeanBusinessMethodFilter.class.getName().hashCode();
    }
}
