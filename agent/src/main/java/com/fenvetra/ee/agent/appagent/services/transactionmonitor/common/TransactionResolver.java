package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJOMatchRuleContext;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves which business transaction a match point payload belongs to. When nothing matches it
 * returns the shared CONSTANT_TX, not null.
 */
public class TransactionResolver
{
    /**
     * Shared fallback result that every caller gets back, so it must not be changed after it is
     * returned.
     */
    public static final ResolvedTransaction CONSTANT_TX = new ResolvedTransaction();

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransactionResolver");
    private static final Comparator<CustomMatchPointDefinition> CUSTOM_RULES_COMPARATOR = new TransactionMatchPointConfig.CustomMatchPointDefinitionComparator();

    /**
     * Resolves the transaction from the POJO rules of the given transformation first and falls back to the
     * custom rules if none of them matches.
     * @param customDefinitions
     * @param matchPointPayload
     * @param ruleMatcher
     * @param transformationId
     * @param transactionMonitor
     * @param isTransient
     * @param isServiceEndpoint
     * @return
     */
    public static ResolvedTransaction resolveTransaction(List<CustomMatchPointDefinition> customDefinitions,
                                                         IMatchPointPayload matchPointPayload,
                                                         IMatchPointRuleMatcher ruleMatcher,
                                                         int transformationId, ITransactionMonitor transactionMonitor,
                                                         boolean isTransient,
                                                         boolean isServiceEndpoint)
    {

        IBCIEngineService bciEngine = transactionMonitor.getBciEngine();
        // Without a BCI engine no rule can be resolved, and custom rules are not tried either.
        if (bciEngine == null) {
            return CONSTANT_TX;
        }
        // Ids of zero or below mean there is no transformation; a null info skips straight to the
        // custom rules.
        TransformationInfo info = transformationId <= 0 ? null : bciEngine.geTransformationRuleEngine()
                                                               .getTransformationInfo(transformationId);
        ResolvedTransaction resolvedTransaction = resolveTransactionUsingTransformationInfo(info, matchPointPayload, ruleMatcher, isTransient, isServiceEndpoint);
        // A non-null result here means a POJO rule matched; otherwise the custom rules are tried
        // as the fallback.
        if (resolvedTransaction != null) {
            return resolvedTransaction;
        }
        //otherwise default to using regular rule resolution
        return resolveTransactionUsingCustomRules(customDefinitions, matchPointPayload, ruleMatcher);
    }


    /*
     * Matches only the POJO rules of the given transformation that fit the transient and service endpoint flags
     */
    private static ResolvedTransaction resolveTransactionUsingTransformationInfo(TransformationInfo info,
                                                                                 IMatchPointPayload matchPointPayload,
                                                                                 IMatchPointRuleMatcher ruleMatcher,
                                                                                 boolean isTransient, boolean isServiceEndpoint) {

        if (info != null) {
            TransformationRule[] rules = info.getMatchingTransformationRules();
            if (rules != null && rules.length > 0) {
                // Only rules whose transient and service endpoint flags both equal the requested
                // ones take part.
                List<CustomMatchPointDefinition> pojoCustomRules = convertTransactionRulesToPojoRulesForBTs(
                        rules, isTransient, isServiceEndpoint);

                // Sorted so that the first match found reflects the comparator's precedence and
                // not the order of the transformation rules.
                CollectionHelper.sort(pojoCustomRules, CUSTOM_RULES_COMPARATOR);

                Set<String> matchedNames = new HashSet<String>();
                CustomMatchPointDefinition matchedTransactionRule = matchRulesByPayload
                        (pojoCustomRules, matchPointPayload, ruleMatcher, matchedNames, true);

                if (matchedTransactionRule != null) {
                    Set<CustomMatchPointDefinition> matchedRules = new HashSet<CustomMatchPointDefinition>();
                    matchedRules.add(matchedTransactionRule);
                    return createResolvedTransactionFromMatchedRules(matchedRules, matchedNames, matchedTransactionRule);
                }
            }
        }
        // Null, not CONSTANT_TX, tells the caller to fall back to the custom rules. A DEFERRED
        // match also ends up here.
        return null;
    }

    /*
     * Given an array of transformation rules, return the custom definitions of those with a POJO rule context
     * that fits the given transient and service endpoint flags.
     */
    private static List<CustomMatchPointDefinition> convertTransactionRulesToPojoRulesForBTs
            (TransformationRule[] rules, boolean isTransient, boolean isForSEP) {
        List<CustomMatchPointDefinition> pojoCustomRules = new ArrayList<CustomMatchPointDefinition>();
        for (TransformationRule rule : rules) {
            // Rules without a context are skipped.
            if (rule.getTransformationRuleContext() != null) {
                ATransformationRuleContext ruleContext = rule.getTransformationRuleContext();
                if (isPojoRuleContext(ruleContext, isTransient, isForSEP)) {
                    CustomMatchPointDefinition customDef = getRuleContextTransaction(ruleContext);
                    pojoCustomRules.add(customDef);
                }
            }
    }
        return pojoCustomRules;
    }

    private static boolean isPojoRuleContext(ATransformationRuleContext ruleContext, boolean isTransient, boolean isSEP){
        boolean isRuleContextNullCheckPassed =  ruleContext != null;
        boolean isInstanceofPojoRulePassed = ruleContext instanceof POJOMatchRuleContext;

        if(isRuleContextNullCheckPassed && isInstanceofPojoRulePassed){
            POJOMatchRuleContext pojoMatchRuleContext = (POJOMatchRuleContext)ruleContext;

            boolean isTransientCheckPassed = isTransient == pojoMatchRuleContext.isTransientBT();
            boolean isSEPCheckPassed = isSEP == pojoMatchRuleContext.isServiceEndPoint();

            return isTransientCheckPassed && isSEPCheckPassed;
        }
        return false;
    }

    /*
     * Given a transformation rule context that is POJO rule context, return the custom definition that corresponds to it
     */
    private static CustomMatchPointDefinition getRuleContextTransaction(ATransformationRuleContext ruleContext) {
        return((POJOMatchRuleContext)ruleContext).getTransaction();

    }

    /*
     * Given a list of custom pojo rules and a list of MatchNames,
     * Match the payload with each one of the rules and return the first one that matches
     */
    private static CustomMatchPointDefinition matchRulesByPayload(List<CustomMatchPointDefinition> customRules,
                                                                  IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher, Set<String> matchedNames, boolean ignoreMatchPayload) {
        for (CustomMatchPointDefinition customRule: customRules) {
            // Disabled rules are skipped, and their definitions still stay in the sorted list.
            if (!customRule.getMatchPointRule().isEnabled()) {
                logger.debugParams("Match point rule {} is not enabled", customRule.getMatchPointRule());
                continue;
            }
            TransactionMatchType matchType = matchRuleAndPopulateMatchNames(matchPointPayload,
                    ruleMatcher, customRule, matchedNames, ignoreMatchPayload);
            // a deferred identification stops the search without a result
            switch (matchType) {
                case MATCH:
                    return customRule;
                case DEFERRED:
                    // Stops the whole search, so a lower precedence rule is never tried after a
                    // deferral.
                    return null;
                default:
                    continue;
            }
        }
        return null;
    }

    /**
     * Resolves the transaction by matching the payload against the given custom rules.
     *
     * @param customTransactionRules
     * @param matchPointPayload
     * @param ruleMatcher
     * @return
     */
    public static ResolvedTransaction resolveTransactionUsingCustomRules
    (List<CustomMatchPointDefinition> customTransactionRules, IMatchPointPayload matchPointPayload,
     IMatchPointRuleMatcher ruleMatcher) {
        Set<CustomMatchPointDefinition> matchedTransactions = new HashSet<CustomMatchPointDefinition>();
        Set<String> matchedNames = new HashSet<String>();
        CustomMatchPointDefinition matchedCustomRule = null;
        CustomMatchPointDefinition matchedTransaction = matchRulesByPayload
                (customTransactionRules, matchPointPayload, ruleMatcher, matchedNames, false);
        if (matchedTransaction != null) {
            matchedTransactions.add(matchedTransaction);
            matchedCustomRule = matchedTransaction;
        }
        return createResolvedTransactionFromMatchedRules(matchedTransactions, matchedNames, matchedCustomRule);
    }

    /**
	 * Checks whether there is a certain payload match to this rule returning {@link TransactionMatchType#MATCH} or {@link TransactionMatchType#NO_MATCH}.  If resolving
	 * the payload is determined to be deferrable then returns {@link TransactionMatchType#DEFERRED} and defers name resolution.<br>
     * Note that a match can potentially include a name, in this case it also populates the matchedNames set.
	 * @param matchPointPayload
	 * @param ruleMatcher
	 * @param transactionRule
	 * @param matchedNames
	 * @return
	 */
	@VisibleForTesting
    protected static TransactionMatchType matchRuleAndPopulateMatchNames(IMatchPointPayload matchPointPayload, IMatchPointRuleMatcher ruleMatcher,
                                                                         CustomMatchPointDefinition transactionRule,
                                                                         Set<String> matchedNames, boolean ignoreMatchPayload) {
		
		IMatchPointRule rule = transactionRule.getMatchPointRule();
        TransactionMatchType matchType = TransactionMatchType.NO_MATCH;
        // When the payload is ignored, matchType stays NO_MATCH and is returned only if the
        // matcher cannot resolve names.
        if (!ignoreMatchPayload) {
            matchType = ruleMatcher.matchPayLoad(matchPointPayload, rule, transactionRule.getName(), false);
        }
		// A name resolver may rename the transaction or defer it. A plain matcher returns the
		// payload match result unchanged.
		if ((ignoreMatchPayload || matchType == TransactionMatchType.MATCH) && ruleMatcher instanceof IMatchPointNameResolver) {
			ADBoolean shouldDeferIdentification = new ADBoolean(false);
			
			String newName = ((IMatchPointNameResolver)ruleMatcher ).getNameForMatchingPayload(matchPointPayload, rule, transactionRule.getName(), shouldDeferIdentification);
			
			// Returned before any name is added, so a deferral leaves matchedNames untouched.
			if (shouldDeferIdentification.get()) {
				return TransactionMatchType.DEFERRED;
			}

            // An empty or null resolved name falls back to the rule's own name, so a match always
            // adds exactly one name.
            if (StringOperations.isNotEmpty(newName)) {
                matchedNames.add(newName);
            } else {
                matchedNames.add(transactionRule.getName());
            }

            return TransactionMatchType.MATCH;
		}

		// payload only match
        return matchType;
    }

    /**
     * With any names, the result carries those names and an empty rule set; with no names, it
     * carries the matched rules. With no rules at all, it returns CONSTANT_TX, which gets no
     * matched definition set on it.
     */
    @VisibleForTesting
    protected static ResolvedTransaction createResolvedTransactionFromMatchedRules(Set<CustomMatchPointDefinition> matchedRules, Set<String> matchedNames, CustomMatchPointDefinition matchedCustomRule) {
        ResolvedTransaction resolvedTx = null;

        if (!matchedRules.isEmpty()) {
            if (matchedNames.isEmpty()) {
                resolvedTx = new ResolvedTransaction(matchedRules);
            } else {
                resolvedTx = new ResolvedTransaction(AgentCollectionHelper.<CustomMatchPointDefinition>emptySet());
                resolvedTx.setMatchingNames(matchedNames);
            }
        }
        if (resolvedTx != null) {
            resolvedTx.setMatchedCustomMatchPointDefinition(matchedCustomRule);
            return resolvedTx;
        }

        return CONSTANT_TX;
    }
}
