/*
 * Scores a method for analytics data collection by adding up a score for the invoked object's
 * class, for each parameter type and for the return type. Per-class scores are memoized in the
 * classToScore map supplied by the caller and keyed by class name. Every outcome is stored there,
 * including zero for excluded or uninteresting classes. Classes that count as complex are scored
 * by walking the declared fields and methods of the class and of each superclass up to the first
 * system class. That walk rewards preferred field types, fields with matching getters and
 * getter-like methods, while exclusions and preferences come from the configuration.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionConfiguration;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsReflectionUtility;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FieldPotentialGetterMethodEvaluationStrategy implements IMethodEvaluationStrategy {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.GenericMethodEvaluationStrategy");

    private static final int NO_SCORE = 0;

    private static final int ONE_SCORE = 1;

    /**
     * Weights: a preferred class adds 30 on its own; inside a complex class a preferred field type
     * adds 20, a field with a matching getter 5, one without 2, and each potential getter method
     * 1.
     */
    private static final int PREFERRED_CLASS_SCORE = 30;

    private static final int PREFERRED_COMPLEX_CLASS_SCORE = 20;

    private static final int POTENTIAL_GETTER_FIELD_SCORE = 5;

    private static final int NO_POTENTIAL_GETTER_FIELD_SCORE = 2;

    private final AnalyticsAutoDataCollectionConfiguration configuration;

    /**
     * Shared memo from class name to score; since the key is only the name, classes with the same
     * name share one score.
     */
    private final ADConcurrentHashMap<String, Integer> classToScore;

    public FieldPotentialGetterMethodEvaluationStrategy(AnalyticsAutoDataCollectionConfiguration configuration, ADConcurrentHashMap<String, Integer> classToScore) {
        this.configuration = configuration;
        this.classToScore = classToScore;
    }

    @Override
    public int evaluateScoreForMethod(Class invokedObjectType, Class[] parameterTypes, Class returnValueType) {

        int score = NO_SCORE;

        // Each type contributes independently, so a parameter type that appears twice is counted
        // twice. Example: a receiver scoring 6, two parameters of a type scoring 1, and a return
        // type scoring 0 give 8.
        score += evaluateScoreForClass(invokedObjectType);

        // A null parameter array adds nothing.
        if (parameterTypes != null)
        {
            for (Class parameterType : parameterTypes) {
                score += evaluateScoreForClass(parameterType);
            }
        }

        // the return value type might be a void or primitive
        score += evaluateScoreForClass(returnValueType);

        return score;
    }

    protected int evaluateScoreForClass(Class clazz) {

        if (clazz == null) {
            return NO_SCORE;
        }

        String className = AnalyticsReflectionUtility.getClassName(clazz);

        // A cached score is returned without running any of the checks below.
        if (classToScore.containsKey(className)) {
            int score = classToScore.get(className);
            if (logger.isTraceEnabled()) {
                logger.trace("Already analyzed class " + className + " with score " + score + ", will use previously calculated value");
            }
            return score;
        }

        // for primitive classes we ignore the exclude list
        if (!AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(clazz) && configuration.excludeClass(className)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Class " + className + " is excluded from analysis for method.");
            }
            classToScore.put(className, NO_SCORE);
            return NO_SCORE;
        }

        if (AnalyticsReflectionUtility.isNotInterestingClass(clazz)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Class " + className + " will evaluate to score of " + NO_SCORE + ", as it may be an Object class, array class, or a collection class");
            }
            classToScore.put(className, NO_SCORE);
            return NO_SCORE;
        }

        int score = NO_SCORE;
        // The parts add up: preferred package, then either 1 for a primitive or interesting class
        // or the complex-class score, then 1 for an annotation. Example: a preferred complex class
        // has one instance field, of a primitive or interesting type with a matching getter, and
        // that getter is its only potential getter. It gets 30 + 5 + 1 = 36, or 37 if annotated.
        if (configuration.preferredClass(className)) {
            score += PREFERRED_CLASS_SCORE;
            if (logger.isTraceEnabled()) {
                logger.trace("Class with name " + className + " is preferred package, so increasing score by " + PREFERRED_CLASS_SCORE);
            }
        }

        if (AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(clazz)) {
            score++;
        } else if (AnalyticsReflectionUtility.isComplexClass(clazz)) {
            score += evaluateScoreForComplexClass(clazz);
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("Class " + className + " does not meet our criteria, so not assigning any score");
            }
        }

        if (AnalyticsReflectionUtility.hasAnnotation(clazz)) {
            score++;
        }

        classToScore.put(className, score);
        if (logger.isDebugEnabled()) {
            logger.debug("Mapped class " + className + " to score of " + score);
        }
        return score;
    }

    /**
     * We calculate the score for a complex class, which has not already been analyzed. This calculation involves adding
     * to the current score depending on a few factors:
     * 1. If a field's type is in a preferred package
     * 2. For each field that is not static and can be analyzed, it checks if there is a potential getter method
     * in the same class and increments the score accordingly.
     * 3. For each method that is a potential getter, we increment the current score
     * Superclasses are analyzed as well, up to the first system class.
     *
     * @param clazz the complex class being evaluated
     * @return the score that should be assigned
     */
    private int evaluateScoreForComplexClass(Class clazz) {
        int score = NO_SCORE;

        Class tmpClass = clazz;
        // Walks up the hierarchy; the loop ends at a null superclass or at the first class treated
        // as a system class, which is not itself scored.
        while (tmpClass != null && !AnalyticsReflectionUtility.isSystemClass(tmpClass)) {
            try {
                Field[] fields = AnalyticsReflectionUtility.getDeclaredFields(tmpClass);
                Method[] methods = AnalyticsReflectionUtility.getDeclaredMethods(tmpClass);
                // Checks run in order: static fields, then exclusion, then preferred type. A
                // preferred field still goes on to the getter check, so it earns 20 plus 5 or 2. A
                // non-preferred field is scored only if its type is primitive or interesting.
                for (Field field : fields) {
                    int mods = field.getModifiers();
                    // We don't want to analyze any fields which are static
                    // consider the System out, which is frequently thought to be an interesting field for analysis
                    if (Modifier.isStatic(mods)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Skipping analysis of field " + field.getName() + " as it is a static field within class " + AnalyticsReflectionUtility.getClassName(tmpClass));
                        }
                        continue;
                    }

                    // Exclusions apply only to non primitive fields
                    if (!AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(field.getType()) && configuration.excludeClass(AnalyticsReflectionUtility.getClassName(field.getType()))) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Skipping analysis of field " + field.getName() + " with type " + AnalyticsReflectionUtility.getClassName(field.getType()) + " as it is excluded using filters");
                        }
                        continue;
                    }

                    // if preferred class
                    if (configuration.preferredClass(AnalyticsReflectionUtility.getClassName(field.getType()))) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Field with type " + AnalyticsReflectionUtility.getClassName(field.getType()) + " starts with a preferred package prefix, so increasing score by " + PREFERRED_COMPLEX_CLASS_SCORE);
                        }
                        score += PREFERRED_COMPLEX_CLASS_SCORE;
                    } else if (!AnalyticsReflectionUtility.isPrimitiveOrInterestingClass(field.getType())) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Skipping analysis of field " + field.getName() + " with type " + AnalyticsReflectionUtility.getClassName(field.getType()) + " as it is not a primitive or interesting field");
                        }
                        continue;
                    }

                    // Getter matching looks only at the methods declared at this class level.
                    // Example: a primitive field with no such getter adds 2.
                    if (AnalyticsReflectionUtility.hasMatchingGetterForField(field, methods)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Found a potential getter in class " + AnalyticsReflectionUtility.getClassName(tmpClass) + " for field " +
                                    field.getName() + ", therefore increasing score by " + POTENTIAL_GETTER_FIELD_SCORE);
                        }
                        score += POTENTIAL_GETTER_FIELD_SCORE;
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Could not find a potential getter in class " + AnalyticsReflectionUtility.getClassName(tmpClass) + " for field " +
                                    field.getName() + ", therefore increasing score by " + NO_POTENTIAL_GETTER_FIELD_SCORE);
                        }
                        score += NO_POTENTIAL_GETTER_FIELD_SCORE;
                    }
                }

                // Every potential getter counts, whether or not it matches a field, so a matched
                // getter contributes its field's 5 and its own 1.
                for (Method method : methods) {
                    if (AnalyticsReflectionUtility.isPotentialGetter(method)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Method " + method.getName() + " is a potential getter, therefore incrementing score by " + ONE_SCORE);
                        }
                        score += ONE_SCORE;
                    }
                }
            } catch (Exception e) {
                // The score gathered so far at this level is kept, and the walk still moves on to
                // the superclass.
                logger.error("Failed to evaluate score using fields and methods of class " + AnalyticsReflectionUtility.getClassName(tmpClass));
            }
            // Sits outside the try so a failure at one level cannot stop the walk from advancing.
            tmpClass = tmpClass.getSuperclass();
        }

        return score;
    }
}
