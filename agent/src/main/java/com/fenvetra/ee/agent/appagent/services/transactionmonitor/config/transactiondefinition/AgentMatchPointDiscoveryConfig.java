package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Agent-side discovery config that pulls servlet class-name excludes using EQUALS or INLIST out of
 * the exclude rules and serves them from a set for constant-time lookup.
 */
public class AgentMatchPointDiscoveryConfig extends MatchPointDiscoveryConfig
{

    private final transient IADLogger logger;
    /**
     * Stays null until at least one servlet rule with a class-name match is seen; callers must
     * treat null as "nothing optimized".
     */
    private transient Set<String> excludedClasses = null;

    public AgentMatchPointDiscoveryConfig(boolean enabled,
                                          Object namingScheme,
                                          ExcludeRule[] excludes,
                                          IADLogger logger)
    {
        super(enabled, namingScheme, excludes);
        this.logger = logger;
        // Runs after super so the rules it keeps replace the full array the parent was just given.
        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    @Override
    public void setExcludes(ExcludeRule[] excludes)
    {
        // Stores the full array first; the build step below then overwrites it with only the rules
        // the set cannot answer.
        super.setExcludes(excludes);
        buildOptimizedSetForServletClassNameMatch(excludes);
    }

    /**
     * Returns an optimized set of classnames to be excluded. This does not include all exclude rules, merely those
     * that can be served from the set alone. I.e., the servlet match type is class name and the string match type
     * is either equals or in. To determine if a class should be excluded, it is sufficient to call {@link Set#contains(Object)}.
     * If this method returns <code>null</code>, no servlet match types have been optimized.
     */
    public Set<String> getExcludedClasses()
    {
        return excludedClasses;
    }

    private void buildOptimizedSetForServletClassNameMatch(ExcludeRule excludes[])
    {
        // Both collections are created lazily, so when no rule qualifies the parent's excludes are
        // left as they were and the set becomes null.
        Set<ExcludeRule> modifiedExcludes = null;
        Set<String> localExcludedClasses = null;
        if (excludes != null && excludes.length > 0)
        {
            for (ExcludeRule exclude : excludes)
            {
                // A null element in the array would throw here; the loop does not skip nulls.
                IMatchPointRule matchPointRule = exclude.getMatchPointRule();
                if (matchPointRule instanceof ServletMatchRule)
                {
                    ServletMatchRule smr = (ServletMatchRule)matchPointRule;
                    StringMatch classNameMatch = smr.getClassName();
                    if (classNameMatch != null)
                    {
                        // Exclude needs to be optimized
                        if (localExcludedClasses == null)
                        {
                            localExcludedClasses = new HashSet<String>();
                        }
                        if (modifiedExcludes == null)
                        {
                            modifiedExcludes = new HashSet<ExcludeRule>();
                            // Copies every rule once, then the loop removes those answered by the
                            // set. Duplicate rules collapse to one, and the array order is not
                            // kept.
                            CollectionHelper.addAll(modifiedExcludes, excludes);
                        }
                        StringMatchType matchType = classNameMatch.getMatchType();
                        if (matchType == StringMatchType.EQUALS)
                        {
                            localExcludedClasses.add(classNameMatch.getMatchPattern());
                            modifiedExcludes.remove(exclude);
                        } else if (matchType == StringMatchType.INLIST)
                        {
                            String[] classNamesList = classNameMatch.getInList();
                            // A null in-list would throw here.
                            for (String className : classNamesList)
                            {
                                localExcludedClasses.add(className);
                            }
                            modifiedExcludes.remove(exclude);
                        } else
                        {
                            // Other match types, such as regex or starts-with, stay in the rule
                            // array and are only logged.
                            String matchTypeName = EnumHelper.getName(matchType, matchType);
                            logger.debug("When building optimized excludes, ignored match type " + matchTypeName +
                                         " in exclude rule.");
                        }
                    }
                }
            }
        }
        // When a class-name match of another type is seen, the set may be empty but still
        // non-null, and the rule array is still replaced.
        if (modifiedExcludes != null)
        {
            ExcludeRule newExcludes[] = new ExcludeRule[modifiedExcludes.size()];
            CollectionHelper.addAllToArray(newExcludes, modifiedExcludes);
            super.setExcludes(newExcludes);
        }
        // The set is assigned only after the reduced array is in place. If no servlet
        // class-name rule appears, it is null, so no set from a previous call is kept.
        excludedClasses = localExcludedClasses;
    }

}
