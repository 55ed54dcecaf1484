package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodExcludeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ModuleNameMatchClassFilter;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Equality and hash codes use only the filter and the context, so rules that differ only in
 * trackers, limiter or exclude filters count as duplicates in a set.
 */
public abstract class AClassTransformationRule implements Cloneable {
    /**
     * The filter that defines which classes/methods should match this rule.
     */
    protected ClassMethodFilter filter;

    /**
     * Filter defining methods to surely bypass and prevent getting instrumented.
     */
    private final ClassMethodExcludeFilter blackListedClassMethodFilter;

    /**
     * Filter of classes/methods excluded from this rule.
     */
    private ClassMethodExcludeFilter excludedClassMethodFilter;

    /**
     * The context provides additional information about the rule as well as customization opportunities through
     * the {@link ITransformationRuleListener} interface.
     */
    protected ATransformationRuleContext transformationRuleContext;

    private String dynamicProperty;

    /**
     * Bit field; only BCI_EXCLUDE_FLAG is used, and it is never cleared once set.
     */
    private int exclude;

    private static final int BCI_EXCLUDE_FLAG = 1;

    private static class UnlimitedTransformationLimiter implements ITransformationLimiter {
        UnlimitedTransformationLimiter() {
        }

        public void checkApply(String className, ClassLoader classLoader, AClassTransformationRule rule) {
        }

        public void transformationApplied(String className, AClassTransformationRule rule) {
        }
    }

    /**
     * Tracker for matched class names for this rule.
     */
    private final MatchedClassNameTracker matchedClassNameTracker;
    /**
     * Ensures the limiter is notified only once per class name.
     */
    private final ApplyLimitClassNameTracker applyLimitClassNameTracker;
    /**
     * Subclasses set this; the base class only reads it.
     */
    protected boolean logRetransformation = false;

    protected AClassTransformationRule(ClassMethodFilter filter, ITransformationLimiter transformationLimiter) {
        // Without a context, no match tracking, and default exclude filters.
        this(filter, null, false, null, null, transformationLimiter);
    }

    /**
     * Constructor.
     *
     * @param filter                  The {@link ClassMethodFilter} that defines which classes this transform
     *                                applies to.
     * @param context                 An optional context that carries additional descriptive information for this
     *                                rule, used to generate better agent side error/feedback messages.
     */
    protected AClassTransformationRule(ClassMethodFilter filter, final ATransformationRuleContext context,
            boolean trackMatches, ClassMethodExcludeFilter blackListedClassMethodFilter,
            ClassMethodExcludeFilter excludedClassMethodFilter, final ITransformationLimiter transformationLimiter) {
        // Only the filter is checked; a null limiter is allowed and disables limit checks.
        if (filter == null) {
            throw new IllegalArgumentException("Non-NULL arguments required.");
        }

        this.filter = filter;
        this.transformationRuleContext = context;

        if (trackMatches) {
            this.matchedClassNameTracker = new MatchedClassNameTracker();
        } else {
            this.matchedClassNameTracker = null;
        }

        // always have a place to store class name this rule was applied to.
        this.applyLimitClassNameTracker = new ApplyLimitClassNameTracker();

        // A null argument becomes an empty filter, so the getters never return null after
        // construction.
        if (blackListedClassMethodFilter == null) {
            this.blackListedClassMethodFilter = new ClassMethodExcludeFilter();
        } else {
            this.blackListedClassMethodFilter = blackListedClassMethodFilter;
        }

        if (excludedClassMethodFilter == null) {
            this.excludedClassMethodFilter = new ClassMethodExcludeFilter();
        } else {
            this.excludedClassMethodFilter = excludedClassMethodFilter;
        }

        this.transformationLimiter = transformationLimiter;
    }

    public ClassMethodFilter getFilter() {
        return filter;
    }

    public ClassMethodExcludeFilter getBlackListedClassMethodFilter() {
        return blackListedClassMethodFilter;
    }

    public ClassMethodExcludeFilter getExcludedClassMethodFilter() {
        return excludedClassMethodFilter;
    }

    public void setExcludedClassMethodFilter(ClassMethodExcludeFilter excludedClassMethodFilter) {
        this.excludedClassMethodFilter = excludedClassMethodFilter;
    }


    public ATransformationRuleContext getTransformationRuleContext() {
        return transformationRuleContext;
    }

    public void setTransformationRuleContext(ATransformationRuleContext transformationRuleContext) {
        this.transformationRuleContext = transformationRuleContext;
    }

    public String getDynamicProperty() {
        return dynamicProperty;
    }

    public void setDynamicProperty(String dynamicProperty) {
        this.dynamicProperty = dynamicProperty;
    }

    public void setBCIFixerExclude() {
        exclude |= BCI_EXCLUDE_FLAG;
    }

    public boolean isBCIFixerExcluded() {
        return (exclude & BCI_EXCLUDE_FLAG) == BCI_EXCLUDE_FLAG;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " " + filter.toString();
    }

    /**
     * Track which classes are modified.
     */
    public void addModifiedClassName(String qualifiedClassName) {
        if (this.matchedClassNameTracker != null) {
            matchedClassNameTracker.modifiedClasses.put(qualifiedClassName, Boolean.TRUE);
        }
        if (applyLimitClassNameTracker != null) {
            // contains then add are two separate steps, so two threads adding the same name at
            // once may both notify the limiter.
            if (applyLimitClassNameTracker.classNamesAppliedTo.contains(qualifiedClassName)) {
                return;
            } else {
                applyLimitClassNameTracker.classNamesAppliedTo.add(qualifiedClassName);
            }
        }
        if (transformationLimiter != null) {
            transformationLimiter.transformationApplied(qualifiedClassName, this);
        }
    }

    /**
     * Accessor for un-modifiable set of class names to which this rule was applied.
     */
    public Set<String> getModifiedClassNames() {
        // When matches are not tracked an empty set is returned, never null.
        if (this.matchedClassNameTracker == null) {
            return Collections.emptySet();
        } else {
            return matchedClassNameTracker.modifiedClassesReadOnly;
        }
    }

    /**
     * @return True if this instance is tracking what classes are modified, false otherwise.
     */
    public boolean isTrackingMatches() {
        return matchedClassNameTracker != null;
    }

    /**
     * Used to track what class names are matched.
     */
    private static class MatchedClassNameTracker {

        /**
         * Modifiable map of class names, used as a set.
         */
        public final Map<String, Boolean> modifiedClasses = new ConcurrentHashMap<String, Boolean>();
        /**
         * A live read-only view over the map's keys; later additions show through to callers.
         */
        public final Set<String> modifiedClassesReadOnly;

        public MatchedClassNameTracker() {
            this.modifiedClassesReadOnly = Collections.unmodifiableSet(modifiedClasses.keySet());
        }
    }

    /**
     * Used to track what class names the rule was applied to, so each class counts once against the limiter.
     */
    private static class ApplyLimitClassNameTracker {

        /**
         * Modifiable set of class names.
         */
        private final ADConcurrentSet<String> classNamesAppliedTo;

        public ApplyLimitClassNameTracker() {
            this.classNamesAppliedTo = new ADConcurrentSet<String>();
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal rules get equal hashes; a null context adds
        // nothing.
        int result = filter.hashCode();
        if (transformationRuleContext != null) {
            result = 31 * result + transformationRuleContext.hashCode();
        }
        return result;
    }

    /**
     * Note: To be equivalent, two rules must either have the same context, or both have a null context.
     *
     * @return True if this object should be considered equivalent to the Object provided.
     */
    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        // if NULL or not same class exactly, return false.
        if (o == null || this.getClass() != o.getClass())
            return false;

        final AClassTransformationRule that = (AClassTransformationRule) o;

        // do the easiest comparisons first
        if (!EqualsUtil.safeCompareObjects(this.transformationRuleContext, that.transformationRuleContext)) {
            return false;
        }

        // finally, match the filter since this one is the hardest.
        if (!that.filter.equals(this.filter)) {
            return false;
        }

        // promised to be equivalent
        return true;
    }

    /**
     * Compare rules by class, context and method filter only.
     *
     * @param otherRule other rule to compare to this one.
     * @return true if the class, the context and the method filter match
     */
    public boolean isEquivalentTo(AClassTransformationRule otherRule) {
        boolean bReturn = false;
        // Looser than equals: only the method filter is compared, not the whole class filter.
        if (otherRule != null
                && this.getClass() == otherRule.getClass()
                && (this.transformationRuleContext == null && otherRule.transformationRuleContext == null || this.transformationRuleContext != null && this.transformationRuleContext.equals(otherRule.transformationRuleContext))
                && this.filter.getMethodFilter().equals(otherRule.filter.getMethodFilter())) {
            bReturn = true;
        }

        return bReturn;
    }

    /**
     * Checks the limits that exist.
     *
     * @throws TransformationLimitExceededException
     *          Thrown when a BCI attempt must be limited because some limit would be exceeded.
     */
    public void checkShouldApplyToClass(String className, ClassLoader classLoader)
            throws TransformationLimitExceededException {
        if (transformationLimiter != null) {
            transformationLimiter.checkApply(className, classLoader, this);
        }
    }

    /**
     * Invokes the listener provided by the context, if it is a {@link ITransformationRuleListener}.
     *
     * @param transformationId ID of the transformation provided by the BCI tool.
     */
    public void notifyRuleListeners(final String origClassName, final MethodInfo methodInfo, final int transformationId) {
        if (transformationRuleContext instanceof ITransformationRuleListener) {
            ((ITransformationRuleListener) transformationRuleContext).onRuleApplied(this, origClassName, methodInfo, transformationId);
        }
    }

    // transformation cap, may be replaced.
    private ITransformationLimiter transformationLimiter;

    public ITransformationLimiter getTransformationLimiter() {
        return transformationLimiter;
    }

    /**
     * Null is refused here even though the constructor accepts it; use
     * UNLIMITED_TRANSFORMATION_LIMITER to remove limits.
     */
    public void setTransformationLimiter(ITransformationLimiter transformationLimiter) {
        if (transformationLimiter == null) {
            throw new IllegalArgumentException("null cannot be used as a TransformationLimiter");
        }
        this.transformationLimiter = transformationLimiter;
    }

    protected static final ITransformationLimiter DEFAULT_TRANSFORMATION_LIMITER = DefaultTransformationLimiter.getInstance();

    public static final ITransformationLimiter UNLIMITED_TRANSFORMATION_LIMITER = new UnlimitedTransformationLimiter();

    /**
     * Unlike the constructor, null is accepted here, and it changes the hash code, so a rule
     * should not be changed while it sits in a hash set.
     */
    public void setFilter(ClassMethodFilter filter) {
        this.filter = filter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void preLoadReferencedClasses() {
        if (filter != null) {
            filter.preLoadReferencedClasses();
        }
    }

    public void addModuleNameFilter(ModuleNameMatchClassFilter moduleNameMatchClassFilter) {
        if (this.filter != null) {
            this.filter.addModuleNameFilter(moduleNameMatchClassFilter);
        }
    }

    /**
     * @return whether retransformations by this rule should be logged
     */
    public boolean isLogRetransformation() {
        return logRetransformation;
    }

    public StackTraceElement[] stackTrace;
}
