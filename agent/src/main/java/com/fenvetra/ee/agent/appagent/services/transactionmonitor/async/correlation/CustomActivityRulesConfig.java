/*
 * Decides which classes the custom activity rules apply to, and hands out those rules with their
 * filters linked to the current class filter. Include and exclude patterns, plus a second pair of
 * lists that replaceACNCPIncludes and replaceACNCPExcludes swap in, live in an inner filter whose
 * class names are stored with slashes. Each replace builds a new filter object, and the next
 * getRulesToApply call re-clones every rule whose filter still points at an older one. matchClass
 * applies include-first or exclude-first logic depending on the flag given at construction.
 * Equality and hashing follow the inner filter only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class CustomActivityRulesConfig extends ABasicClassFilter
{
    /**
     * Snapshot of the four pattern lists: each list is copied and a null list becomes an empty
     * one. The hash is computed once, so the lists must not change after construction. Matching
     * defers back to the owning config.
     */
    protected class CustomActivityRulesClassFilter extends ABasicClassFilter
    {
        private final List<StringMatch> includes;
        private final List<StringMatch> acnpIncludes;
        private final List<StringMatch> excludes;
        private final List<StringMatch> acnpExcludes;
        /**
         * Back reference used for matching and for listing the rules in toString.
         */
        private final CustomActivityRulesConfig customActivityRulesConfig;
        private final int hashValue;

        public CustomActivityRulesClassFilter(List<StringMatch> includes, List<StringMatch> acnpIncludes,
                                              List<StringMatch> excludes, List<StringMatch> acnpExcludes,
                                              CustomActivityRulesConfig customActivityRulesConfig)
        {
            this.includes = (includes != null) ? new ArrayList<StringMatch>(includes) : CollectionHelper.<StringMatch>emptySerializableList();
            this.acnpIncludes = (acnpIncludes != null) ? new ArrayList<StringMatch>(acnpIncludes) : CollectionHelper.<StringMatch>emptySerializableList();
            this.excludes = (excludes != null) ? new ArrayList<StringMatch>(excludes) : CollectionHelper.<StringMatch>emptySerializableList();
            this.acnpExcludes = (acnpExcludes != null) ? new ArrayList<StringMatch>(acnpExcludes) : CollectionHelper.<StringMatch>emptySerializableList();
            this.customActivityRulesConfig = customActivityRulesConfig;
            // Must run after all four lists are assigned, since it reads each of them.
            this.hashValue = getHashCode();
        }

        public boolean matchClass(BasicClassInfo basicClassInfo)
        {
            // Passes itself, so matching uses this snapshot even if the config has since switched
            // to a newer filter.
            return customActivityRulesConfig.matchClass(basicClassInfo, this);
        }

        protected List<StringMatch> getIncludes()
        {
            return includes;
        }

        protected List<StringMatch> getAcnpIncludes()
        {
            return acnpIncludes;
        }

        protected List<StringMatch> getExcludes()
        {
            return excludes;
        }

        protected List<StringMatch> getAcnpExcludes()
        {
            return acnpExcludes;
        }

        private int getHashCode()
        {
            int result = includes.hashCode();
            result = 31 * result + acnpIncludes.hashCode();
            result = 31 * result + excludes.hashCode();
            result = 31 * result + acnpExcludes.hashCode();
            return result;
        }

        @Override
        public int hashCode()
        {
            return hashValue;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;

            if (obj instanceof CustomActivityRulesClassFilter)
            {
                CustomActivityRulesClassFilter other = (CustomActivityRulesClassFilter) obj;

                // Comparing the cached hashes first rejects most unequal filters before any list
                // is walked.
                return (hashValue == other.hashValue) &&
                        EqualsUtil.safeCompareCollections(includes, other.includes) &&
                        EqualsUtil.safeCompareCollections(acnpIncludes, other.acnpIncludes) &&
                        EqualsUtil.safeCompareCollections(excludes, other.excludes) &&
                        EqualsUtil.safeCompareCollections(acnpExcludes, other.acnpExcludes);
            }
            else
            {
                return false;
            }
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[ includes [").append(includes).append("], acnpIncludes[").append(acnpIncludes).append("], excludes[")
              .append(excludes).append("], acnpExcludes[").append(acnpExcludes).append("], rules[")
              .append(customActivityRulesConfig.getRules()).append("]]");
            return sb.toString();
        }
    }

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomActivityRulesConfig");
    private static final int DEFAULT_CAPACITY = 2;

    /**
     * Replaced by a new object when the ACNP lists change; rule filters are relinked to it lazily
     * in getRulesToApply.
     */
    protected CustomActivityRulesClassFilter customActivityRulesClassFilter;
    /**
     * Null until the first addRule; getRulesToApply overwrites it with the relinked copy.
     */
    private volatile List<AClassTransformationRule> rules;
    /**
     * When true, matchClass takes the exclude-first path.
     */
    private boolean newAsyncMetricsEnabled;
    private boolean defaultConfig;

    public CustomActivityRulesConfig(boolean newAsyncMetricsEnabled,
                                     List<StringMatch> includes,
                                     List<StringMatch> excludes)
    {
        this.newAsyncMetricsEnabled = newAsyncMetricsEnabled;
        this.customActivityRulesClassFilter =
                new CustomActivityRulesClassFilter(convertClassNamesToInternal(includes),
                                                   null,
                                                   convertClassNamesToInternal(excludes),
                                                   null,
                                                   this);
    }

    /**
     * With no rules, returns a new empty list without storing it. Otherwise it stores and returns
     * the relinked list, so a second call with an unchanged filter reuses each rule object as it
     * is.
     */
    public List<AClassTransformationRule> getRulesToApply()
    {
        if (rules == null)
        {
            return createClonedList(null);
        }
        rules = createClonedList(rules);
        return rules;
    }

    protected List<AClassTransformationRule> getRules()
    {
        return this.rules;
    }

    /**
     * Returns the rules with each filter relinked to this config's class filter.
     * Rules whose filter already uses it are kept as they are.
     *
     * @param originalRules the rules to relink
     * @return the relinked rules, or the original rules if cloning fails
     */
    private List<AClassTransformationRule> createClonedList(List<AClassTransformationRule> originalRules)
    {
        if (originalRules == null)
        {
            return CollectionHelper.<AClassTransformationRule>emptySerializableList();
        }
        List<AClassTransformationRule> clonedRules = new ArrayList<AClassTransformationRule>(originalRules.size());
        ListIterator<AClassTransformationRule> iter = originalRules.listIterator();
        try
        {
            while (iter.hasNext())
            {
                AClassTransformationRule rule = iter.next();
                AClassTransformationRule clonedRule = rule;
                // only clone rules that have a filter not yet linked to this config's class filter
                ClassMethodFilter cmf = rule.getFilter();
                if (cmf != null && cmf.getBasicClassFilter() != this.customActivityRulesClassFilter)
                {
                    // Both the rule and its filter are cloned, so the rules in the earlier list
                    // keep their old filter.
                    clonedRule = (AClassTransformationRule) rule.clone();

                    // Override the rule's filter with a cloned filter, preserving its method matching
                    // but linking it to the class filter that this class holds.
                    ClassMethodFilter clonedCMF = (ClassMethodFilter)(cmf.clone());
                    clonedCMF.setBasicClassFilter(this.customActivityRulesClassFilter);
                    clonedRule.setFilter(clonedCMF);
                }
                clonedRules.add(clonedRule);
            }
            return clonedRules;
        }
        catch (CloneNotSupportedException e)
        {
            logger.error(String.format("%s caught in createClonedList()", e), e);
            // Any rules cloned before the failure are dropped, and the whole original list is
            // used.
            return originalRules;
        }
    }

    /**
     * Converts the new patterns to slash form in place, which edits the caller's StringMatch
     * objects. It rebuilds the filter only if they differ from the current ACNP includes, carrying
     * the other three lists over, and returns true when a rebuild happened.
     */
    public boolean replaceACNCPIncludes(List<StringMatch> newStringMatches)
    {
        List<StringMatch> newStringMatchesInternal = convertClassNamesToInternal(newStringMatches);
        boolean areEqual = EqualsUtil.safeCompareCollections(this.customActivityRulesClassFilter.getAcnpIncludes(),
                                                             newStringMatchesInternal);
        if (!areEqual)
        {
            cloneClassFilter(null, new ArrayList<StringMatch>(newStringMatchesInternal), null, null);
        }
        return !areEqual;
    }

    /**
     * Same as replaceACNCPIncludes but for the ACNP exclude list; e.g. passing patterns equal to
     * the current ones returns false and keeps the same filter object.
     */
    public boolean replaceACNCPExcludes(List<StringMatch> newStringMatches)
    {
        List<StringMatch> newStringMatchesInternal = convertClassNamesToInternal(newStringMatches);
        boolean areEqual = EqualsUtil.safeCompareCollections(this.customActivityRulesClassFilter.getAcnpExcludes(),
                                                             newStringMatchesInternal);
        if (!areEqual)
        {
            cloneClassFilter(null, null, null, new ArrayList<StringMatch>(newStringMatchesInternal));
        }
        return !areEqual;
    }

    /**
     * Edits each element in place and returns the same list, or null for null input.
     */
    private static List<StringMatch> convertClassNamesToInternal(List<StringMatch> stringMatches)
    {
        if (stringMatches != null)
        {
            ListIterator<StringMatch> iter = stringMatches.listIterator();
            while (iter.hasNext())
            {
                editStringMatch(iter.next());
            }
        }
        return stringMatches;
    }

    /**
     * A null argument keeps the current filter's list for that slot; the filter constructor copies
     * whatever is passed.
     */
    private void cloneClassFilter(List<StringMatch> includes,
                                  List<StringMatch> acnpIncludes,
                                  List<StringMatch> excludes,
                                  List<StringMatch> acnpExcludes
    )
    {
        this.customActivityRulesClassFilter = new CustomActivityRulesClassFilter(includes != null ? includes : customActivityRulesClassFilter.getIncludes(),
                                                                                 acnpIncludes != null ? acnpIncludes : customActivityRulesClassFilter.getAcnpIncludes(),
                                                                                 excludes != null ? excludes : customActivityRulesClassFilter.getExcludes(),
                                                                                 acnpExcludes != null ? acnpExcludes : customActivityRulesClassFilter.getAcnpExcludes(),
                                                                                 this);
    }

    /**
     * Starts the list with room for two rules; later calls append in order.
     */
    public void addRule(AClassTransformationRule rule)
    {
        if (null == this.rules)
        {
            this.rules = new ArrayList<AClassTransformationRule>(DEFAULT_CAPACITY);
        }
        this.rules.add(rule);
    }

    public ABasicClassFilter getBasicClassFilter()
    {
        return customActivityRulesClassFilter;
    }

    public boolean matchClass(BasicClassInfo basicClassInfo)
    {
        return matchClass(basicClassInfo, customActivityRulesClassFilter);
    }

    /**
     * Example: a class matched by both an include and an exclude is rejected on the include-first
     * path but accepted on the exclude-first path. A class matched by neither is accepted on the
     * exclude-first path and rejected on the include-first path.
     */
    protected boolean matchClass(BasicClassInfo basicClassInfo, CustomActivityRulesClassFilter classFilter)
    {
        if (newAsyncMetricsEnabled) {
            if ((null == classFilter.getExcludes()) && (null == classFilter.getAcnpExcludes())) return false;
            //return true if no exclude matched, or if an include matched as well.
            return (!matches(classFilter.getExcludes(), basicClassInfo) &&
                    !matches(classFilter.getAcnpExcludes(), basicClassInfo)) ? true :
                    matches(classFilter.getIncludes(), basicClassInfo) ||
                    matches(classFilter.getAcnpIncludes(), basicClassInfo);
        }
        else {
            // Include-first: the class must match some include, and then no exclude.
            if (!matches(classFilter.getIncludes(), basicClassInfo) &&
                !matches(classFilter.getAcnpIncludes(), basicClassInfo))
            {
                return false;
            }
            if (!matches(classFilter.getExcludes(), basicClassInfo) &&
                !matches(classFilter.getAcnpExcludes(), basicClassInfo))
            {
                return true;
            }

            return false;
        }
    }

    /**
     * True as soon as any pattern matches the class name; a null or empty list never matches.
     */
    protected boolean matches(List<StringMatch> filter, BasicClassInfo basicClassInfo)
    {
        if (null != filter)
        {
            for (int i = 0; i < filter.size(); i++)
            {
                if (filter.get(i).matchString(basicClassInfo.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires at least one non-empty pattern list and at least one rule, so a config with
     * patterns but no rules stays disabled.
     */
    public boolean isEnabled()
    {
        return (((customActivityRulesClassFilter.getIncludes() != null && customActivityRulesClassFilter.getIncludes().size() > 0) ||
                (customActivityRulesClassFilter.getAcnpIncludes() != null && customActivityRulesClassFilter.getAcnpIncludes().size() > 0) ||
                (customActivityRulesClassFilter.getExcludes() != null && customActivityRulesClassFilter.getExcludes().size() > 0) ||
                (customActivityRulesClassFilter.getAcnpExcludes() != null && customActivityRulesClassFilter.getAcnpExcludes().size() > 0)) &&
                (this.rules != null && this.rules.size() > 0));
    }

    public boolean isDefault()
    {
        return defaultConfig;
    }

    public void setDefault(boolean defaultConfig)
    {
        this.defaultConfig = defaultConfig;
    }

    /**
     * A helper method
     * We allow for dotted class names for user readability, but the agent
     * needs all slashes for lower level internal operations
     * @param stringMatch the string match - this modifies the actual object.
     */
    private static void editStringMatch(StringMatch stringMatch)
    {
        // For example, a pattern written as com.example.Job is stored as com/example/Job.
        stringMatch.setMatchPattern(stringMatch.getMatchPattern().replace(".", "/"));
    }

    /**
     * Loads each class by name ahead of use, and throws ClassNotFoundException if any of them
     * cannot be found.
     */
    public void preLoadReferencedClasses() throws ClassNotFoundException
    {
        Class.forName(AgentReflectionUtility.getClassName(BasicClassInfo.class));
        Class.forName(AgentReflectionUtility.getClassName(StringMatch.class));
        Class.forName(AgentReflectionUtility.getClassName(AClassTransformationRule.class));
        Class.forName(AgentReflectionUtility.getClassName(EqualsUtil.class));
    }

    @Override
    public int hashCode()
    {
        // Follows the class filter alone, matching equals; the rules and flags play no part.
        return customActivityRulesClassFilter.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean bReturn = (this == obj);
        if (!bReturn && obj instanceof CustomActivityRulesConfig)
        {
            CustomActivityRulesConfig other = (CustomActivityRulesConfig) obj;
            // With a null filter on this side, only the identity check can make the result true.
            if (this.customActivityRulesClassFilter != null)
            {
                bReturn = this.customActivityRulesClassFilter.equals(other.customActivityRulesClassFilter);
            }
        }
        return bReturn;
    }

    @Override
    public String toString()
    {
        return this.customActivityRulesClassFilter.toString();
    }
}
