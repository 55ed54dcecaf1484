/*
 * Watches Spring bean definitions as they are resolved and registers the application bean classes
 * among them for interception. The begin callback receives a bean definition and a bean name. It
 * reads the class name by reflection and records a class mapping for every included class. Each
 * new class outside the infrastructure prefixes is handed once to the rule applier, which comes
 * from the SPRING_BEAN entry-point delegate. A static map shared by all instances remembers which
 * classes are already done, and getBeanID reads it. The callback returns null on every path, and
 * the end callback does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanResolveInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * The ordinal of this interceptor's entry in the fast interceptor registry enum, returned by
     * getInterceptorId.
     */
    private static final int ID =
            FastInterceptorClassRegistry.Id.BeanResolveInterceptor.ordinal();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BeanResolveInterceptor");
    private static final String NAME = "com.fenvetra.BeanResolveInterceptor";
    private static final String DESCRIPTION = "entry.spring.BeanResolver";


    public static final String DISABLE_SPRING_BEAN_INTERCEPTORS =
            "disable-spring-bean-interceptors";
    public static final String SPRING_BEAN_DESC = "Spring Bean - ";
    /**
     * A class name starting with any of these prefixes is never registered with the rule applier.
     * If such a definition has no class name, no warning is logged.
     */
    private static final String INFRASTRUCTURE_SPRING_BEAN_PREFIX[] = {"org.",
            "java.", "javax."};
    public static final String SPRING_BEAN_PACKAGE_INCLUDE =
            "springbean.package.include";
    public static final String SETTER_PREFIX = "set";
    public static final String GET_BEAN_CLASS_NAME_METHOD = "getBeanClassName";

    public static final SpringBeanBusinessMethodFilter SPRING_BEAN_BUSINESS_METHOD_FILTER =
            new SpringBeanBusinessMethodFilter();

    /**
     * Read once, when the class loads, from the comma-separated property
     * springbean.package.include. An empty array lets every class pass includeSpringBean.
     */
    private static String[] includeSpringBeanPackage = null;
    static {
        includeSpringBeanPackage =
                TransactionMonitoringService.getTransactionMonitor().parseCommaSeparatedProperty(
                        SPRING_BEAN_PACKAGE_INCLUDE);

        // The filter is logged only when at least one package is configured.
        if (includeSpringBeanPackage.length > 0) {
            logger
                    .info("Spring bean package include set to " + Arrays.toString(includeSpringBeanPackage));
        }
    }


    /**
     * Maps bean class name to the bean name that was current when the class was first registered.
     * All instances share it, and it is the record of which classes are already registered.
     */
    private static Map<String, String> beanMappings;

    static {
        beanMappings = new ConcurrentHashMap<String, String>();

    }

    /**
     * Stays null if no SPRING_BEAN delegate is found at construction. addBeanInterceptors calls it
     * without a check, and the resulting exception goes to the outer catch of
     * onMethodBeginTracked.
     */
    private SpringRuleApplier ruleApplier;

    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returning true gives onMethodBeginTracked the parameter array it needs, because it reads
     * elements 0 and 1.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Falls back to the class name itself. A class that was never registered, such as
     * com.example.Foo, maps to "com.example.Foo".
     */
    public static String getBeanID(String beanClassName) {
        String beanID = beanMappings.get(beanClassName);
        if (beanID != null) {
            return beanID;
        } else {
            return beanClassName;
        }
    }

    /**
     * The cast assumes the delegate registered under SPRING_BEAN is a
     * SpringBeanEntryPointDelegate.
     */
    public BeanResolveInterceptor() {
        SpringBeanEntryPointDelegate delegate =
                (SpringBeanEntryPointDelegate) TransactionMonitoringService.getEntryPointDelegate("SPRING_BEAN");
        if (delegate != null) {
            this.ruleApplier = delegate.getRuleApplier();
        }
    }

    public Object onMethodBeginTracked(Object toTrack, String className,
                                       String methodName, Object[] paramValues, int transformationId) {
        try {

            // first parameter is the bean definition, second the bean name
            Object rootBeanDefinition = paramValues[0];

            // If the definition is null, beanClassName stays null. The prefix checks further down
            // then throw, and the outer catch ends the call with a debug log.
            String beanClassName = null;
            try {
                if (rootBeanDefinition != null) {
                    beanClassName =
                            (String) ReflectionUtility.invokeSimpleGetter(rootBeanDefinition, GET_BEAN_CLASS_NAME_METHOD);
                    // Without a class name nothing can be registered. The warning is skipped when
                    // the definition object's own class is an org., java. or javax. type.
                    if (beanClassName == null) {
                        String rootBeanClassName = rootBeanDefinition.getClass().getName();

                        if (!isInfraSpringBean(rootBeanClassName)) {
                            logger.warn("NULL Class name for bean :" + rootBeanClassName);
                        }
                        return null;
                    }
                }
            }
            catch (Throwable e) {
                logger.warn("error getting bean class name ", e);
                return null;
            }
            
            String beanName;
            // When bean-name capture is on, the second parameter becomes the display id. Otherwise
            // the class name is used.
            if (TransactionMonitoringService.getTransactionMonitor().getSnapshotService().isCaptureSpringBeanNames()) {
                beanName = (String) paramValues[1];
            }
            else {
                beanName= beanClassName;
            }
            
            // The mapping is recorded for every included class, including org. classes, but never
            // for java. or javax. classes. For example, class com.example.OrderService with bean
            // name "orders" gets the description "Spring Bean - orders".
            if (includeSpringBean(beanClassName)) {
                if(!isJavaStdLibClass(beanClassName)) 
                    TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(
                            beanClassName, CallType.SPRING_BEAN, SPRING_BEAN_DESC + beanName);
            }

            // The containsKey check makes registration happen once per class name. A later
            // definition of the same class keeps the first bean name in the map.
            if (!isInfraSpringBean(beanClassName)
                    && includeSpringBean(beanClassName)) {
                if (!beanMappings.containsKey(beanClassName)) {
                    addBeanInterceptors(beanClassName, beanName);

                    if (logger.isDebugEnabled()) {
                        logger
                                .debug("added interceptors for Bean class name ["
                                        + beanClassName + "] - Bean ID ["
                                        + beanName + "]");
                    }

                    // The put comes after registration. If registerClass throws, the class stays
                    // unrecorded and is attempted again on its next definition.
                    beanMappings.put(beanClassName, beanName);
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger
                            .trace("Not adding interceptor for infrastructure spring bean class name ["
                                    + beanClassName + "]");
                }
            }
        }

        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Error getting bean class name during bean definition ["
                                + e.getMessage() + "]", e);
            }
        }

        return null;
    }

    /**
     * Covers only the java. and javax. prefixes. org. classes are excluded here on purpose, so
     * they still get a class mapping even though they are never registered.
     */
    private boolean isJavaStdLibClass(String beanClassName) {
        if(beanClassName.startsWith("java.")|| beanClassName.startsWith("javax.")) return true;
        return false;
    }

    /**
     * Linear prefix scan. For example, org.springframework.context.support.Foo returns true and
     * com.example.Svc returns false.
     */
    private boolean isInfraSpringBean(String beanClassName) {
        for (int i = 0; i < INFRASTRUCTURE_SPRING_BEAN_PREFIX.length; i++) {
            if (beanClassName.startsWith(INFRASTRUCTURE_SPRING_BEAN_PREFIX[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to do on exit, since the begin callback keeps no per-call state.
     */
    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object toTrack, int transformationId) {
    }

    /**
     * Only the class name reaches the rule applier. The bean name is used just for logging.
     */
    private void addBeanInterceptors(String className, String beanName) {
        ruleApplier.registerClass(className);
        if (logger.isDebugEnabled()) {
            logger.debug("Discovered new Spring bean class [" + className
                    + "] - with bean ID [" + beanName + "]");
        }

    }



    /**
     * This method returns true if no package is set to be included, or if the given
     * class name starts with one of the included packages.
     *
     */
    private boolean includeSpringBean(String springBean) {
        if (includeSpringBeanPackage.length == 0) return true;
        {

            // This is a plain string prefix match with no package boundary check, so an entry
            // "com.ex" also admits "com.example.Svc".
            for (int n = 0; n < includeSpringBeanPackage.length; n++) {
                if (springBean.startsWith(includeSpringBeanPackage[n])) {
                    return true;
                }
            }
            return false;
        }
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
