package com.fenvetra.ee.service.analytics.autodata.stacktrace;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionConfiguration;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsReflectionUtility;
import com.fenvetra.ee.service.analytics.autodata.model.MethodInfo;
import com.fenvetra.ee.service.analytics.autodata.model.MethodSignature;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.FieldPotentialGetterMethodEvaluationStrategy;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.IMethodEvaluationStrategy;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Given a set of stack trace elements, it determines which methods in each element should be instrumented specifically.
 * Classes that are excluded from analysis or filtered by the configuration are skipped. For the remaining elements,
 * every method of the class with the element's method name is scored by the evaluation strategy, and the highest
 * score is recorded for that method.
 */
public class AnalyticsStackTraceElementAnalyzer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsStackTraceElementAnalyzer");

    /**
     * Holds elements between collection and analysis; bounded at 500 and offer fails when full
     * instead of growing.
     */
    private final BoundedConcurrentLinkedQueue<StackTraceElement> elementQueue;

    /**
     * Scores are cached per signature across windows and only dropped by clear(), so each method
     * is evaluated by the strategy once.
     */
    private final ADConcurrentHashMap<MethodSignature, Integer> methodToScore;

    /**
     * Filled alongside methodToScore; getSignaturesFromInfos depends on it to turn top MethodInfos
     * back into signatures.
     */
    private final ADConcurrentHashMap<MethodInfo, List<MethodSignature>> infoToSignatures;

    /**
     * Shared with the evaluation strategy, so clear() here also resets the strategy's class
     * scores.
     */
    private final ADConcurrentHashMap<String, Integer> classToScore;

    private final AnalyticsAutoDataCollectionConfiguration configuration;

    private static final int MAX_NUMBER_OF_ELEMENTS_IN_CACHE = 500;

    private final IBCIEngineService bciEngine;

    private final IMethodEvaluationStrategy evaluationStrategy;


    /**
     * Constructs an instance of the elements analyzer. It initializes the element queue and the method and class
     * caches with a bound of 500.
     *
     * @param bciEngine the bci engine service used to look up the classes of the stack trace elements.
     * @param configuration the user specified configuration object.
     */
    public AnalyticsStackTraceElementAnalyzer(final IBCIEngineService bciEngine, final AnalyticsAutoDataCollectionConfiguration configuration) {
        this.elementQueue = new BoundedConcurrentLinkedQueue<StackTraceElement>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.methodToScore = new BoundedConcurrentHashMap<MethodSignature, Integer>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.infoToSignatures = new BoundedConcurrentHashMap<MethodInfo, List<MethodSignature>>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.classToScore = new BoundedConcurrentHashMap<String, Integer>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.bciEngine = bciEngine;
        this.configuration = configuration;
        this.evaluationStrategy = new FieldPotentialGetterMethodEvaluationStrategy(this.configuration, classToScore);
    }

    /**
     * Lets a caller supply its own evaluation strategy; the caller's strategy does not receive
     * classToScore.
     */
    protected AnalyticsStackTraceElementAnalyzer(final IBCIEngineService bciEngine, final AnalyticsAutoDataCollectionConfiguration configuration, final IMethodEvaluationStrategy evaluationStrategy) {
        this.elementQueue = new BoundedConcurrentLinkedQueue<StackTraceElement>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.methodToScore = new BoundedConcurrentHashMap<MethodSignature, Integer>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.infoToSignatures = new BoundedConcurrentHashMap<MethodInfo, List<MethodSignature>>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.classToScore = new BoundedConcurrentHashMap<String, Integer>(MAX_NUMBER_OF_ELEMENTS_IN_CACHE, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.bciEngine = bciEngine;
        this.configuration = configuration;
        this.evaluationStrategy = evaluationStrategy;
    }

    /**
     * Adds a stack trace element to an internal element queue to be analyzed
     *
     * @param element New element to add to the queue
     */
    public void addElementForAnalysis(final StackTraceElement element) {
        final boolean success = elementQueue.offer(element);
        if(!success && logger.isTraceEnabled()) {
            logger.trace("Element queue is full. Dropping element " + element);
        }
    }

    /**
     * Analyze each stack trace element in the queue. The entire queue is drained into a list, and the list is then
     * iterated over.
     *
     * @return map from the analyzed methods to their scores.
     */
    public Map<MethodInfo, Integer> analyzeStackTraceElements() {
        // Sized from the current count, but drainTo may take more elements added after the size
        // was read.
        final List<StackTraceElement> elementList = new ArrayList<StackTraceElement>(elementQueue.getCurrentSize());
        elementQueue.drainTo(elementList);
        // Every name starts mapped to NoClassFound; the engine replaces entries it can resolve, so
        // unresolved names stay as the marker.
        final Map<String, Class> classNameToClass = getMapOfClassNameToClass(elementList);
        bciEngine.getClassObjects(classNameToClass);

        final ADConcurrentHashMap<MethodInfo, Integer> methodToScoreForWindow = new ADConcurrentHashMap<MethodInfo, Integer>();
        for(final StackTraceElement element : elementList) {
            final String className = element.getClassName();
            final Class clazz = classNameToClass.get(className);

            // Both null and the NoClassFound marker mean the class could not be resolved, for
            // example after unloading.
            if(clazz == null || clazz == NoClassFound.class) {
                logger.info("Class with name " + className + " does not exist, or it has been unloaded by JVM. Skipping method introspection");
            } else {
                evaluateScoreForMethod(clazz, element.getMethodName(), methodToScoreForWindow);
            }
        }

        return methodToScoreForWindow;
    }

    /**
     * Evaluates all of the methods that belong to a certain stack trace element, and assigns a score for them.
     * @param clazz Class of the method we are evaluating
     */
    public void evaluateScoreForMethod(final Class clazz, final String methodName, final ADConcurrentHashMap<MethodInfo, Integer> methodToScoreForWindow) {
        final String className = AnalyticsReflectionUtility.getClassName(clazz);
        final MethodInfo methodInfo = new MethodInfo(className, methodName);
        // One window evaluates each class and method name pair once, however many elements share
        // it.
        if(methodToScoreForWindow.containsKey(methodInfo)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping analysis for " + methodInfo);
            }
            return;
        }

        // Quickly do check to see if we should exclude this class
        // from analysis
        if(AnalyticsReflectionUtility.excludeFromAnalysis(clazz)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Excluding class " + className + " from analysis ");
            }
            return;
        }

        // Using filters for all classes in stack trace. This is to protect against
        // generated code which can slip by previous check
        if(configuration.excludeClass(className)) {
            if(logger.isDebugEnabled()) {
                logger.debug("Excluding class " + className + " from analysis, using generated class checker and filters");
            }
            return;
        }

        Method[] methods;

        if (logger.isTraceEnabled()) {
            logger.trace("Analyzing class name " + className + " with method " + methodName);
        }


        try {
            methods = ReflectionUtility.getMethodsFromClass(clazz);
        } catch (ReflectionException e) {
            logger.info("Failed to get methods for class " + className);
            return;
        }

        if (methods == null || methods.length == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to reflectively call to fetch methods for class " + className + " and method " + methodName);
            }
            return;
        }

        // There is a possibility that the class has multiple methods with the same name
        // Methods with same names but different signatures
        int maxScore = 0;
        // All overloads with the name are considered because a stack trace element carries no
        // parameter types.
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                final MethodSignature methodSignature = new MethodSignature(className, methodName,
                        convertToStringArray(
                                method.getParameterTypes()),
                        method.getReturnType().getName());
                Integer score = methodToScore.get(methodSignature);
                // Only first-seen signatures are scored and added to infoToSignatures, so each
                // signature appears once in its list.
                if (score == null) {
                    score = evaluationStrategy.evaluateScoreForMethod(method.getDeclaringClass(), method.getParameterTypes(), method.getReturnType());
                    methodToScore.put(methodSignature, score);
                    // Add mapping from method info to signature
                    List<MethodSignature> methodSignatures = infoToSignatures.get(methodInfo);
                    if (methodSignatures == null) {
                        methodSignatures = new ArrayList<MethodSignature>();
                        infoToSignatures.put(methodInfo, methodSignatures);
                    }
                    methodSignature.setScore(score);
                    methodSignatures.add(methodSignature);
                    logger.info("Added mapping for " + methodSignature + " with score " + score);
                }

                // We want to compute the max score of all methods, since this is used to determine
                // if this method should be instrumented
                if (score > maxScore) {
                    maxScore = score;
                }
            }
        } // end for (method : methods)

        // Recorded even when no overload matched the name, giving a score of 0 so the name is not
        // re-analyzed this window.
        methodToScoreForWindow.put(methodInfo, maxScore);
    }

    /**
     * Given a set of MethodInfo, obtain the signatures of each method.
     *
     * @param methodInfos list of methods w/ no signatures
     * @return list of method signatures for each method in the input methodInfos list
     */
    public MethodSignature[] getSignaturesFromInfos(final MethodInfo[] methodInfos) {
        // Null input yields an empty array so the rule applier always gets a non-null array.
        if(methodInfos == null) {
            return new MethodSignature[0];
        }

        final List<MethodSignature> methodSignatures = new ArrayList<MethodSignature>();
        for(final MethodInfo methodInfo : methodInfos) {
            final List<MethodSignature> signatures = infoToSignatures.get(methodInfo);
            if (signatures == null) {
                logger.warn("Could not find method signatures associated with method info " + methodInfo);
                continue;
            }
            // All overloads of a chosen method are returned, so the result can be longer than the
            // input.
            methodSignatures.addAll(signatures);
        }

        return methodSignatures.toArray(new MethodSignature[methodSignatures.size()]);
    }

    /**
     * Clears all caches in this instance.
     */
    public void clear() {
        elementQueue.clear();
        methodToScore.clear();
        classToScore.clear();
        infoToSignatures.clear();
        logger.info("Cleared caches in AnalyticsStackTraceElementAnalyzer");
    }

    private Map<String, Class> getMapOfClassNameToClass(final List<StackTraceElement> elementList) {
        // Keys are deduplicated by class name, so one lookup per class regardless of repeated
        // elements.
        final Map<String, Class> classNameToClass = new AdaptableConcurrentHashMap<String, Class>(elementList.size());
        for(final StackTraceElement element : elementList) {
            classNameToClass.put(element.getClassName(), NoClassFound.class);
        }
        return classNameToClass;
    }

    /**
     * A null input returns null rather than an empty array.
     */
    private String[] convertToStringArray(Class[] classArr) {
        if (classArr == null) {
            return null;
        }

        String[] arr = new String[classArr.length];
        for (int i = 0; i < classArr.length; i++) {
            arr[i] = AnalyticsReflectionUtility.getClassName(classArr[i]);
        }
        return arr;
    }

    /**
     * Placeholder value for classes the engine could not resolve, since the concurrent map holds
     * no null values.
     */
    protected static class NoClassFound {
    }

}
