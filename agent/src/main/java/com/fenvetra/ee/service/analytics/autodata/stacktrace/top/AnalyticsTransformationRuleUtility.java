/*
 * Reads back the score and parameter types that an AnalyticsTransformationRule carried, given the
 * id of a transformation recorded by the rule engine. Both lookups fetch the transformation info
 * and take only the first matching rule. When there is no info, no rule, or the first rule is of
 * another type, they fall back to 0 or an empty parameter array.
 */
package com.fenvetra.ee.service.analytics.autodata.stacktrace.top;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.service.analytics.autodata.model.CollectionData;

public class AnalyticsTransformationRuleUtility {

    private final ITransformationRuleEngine transformationRuleEngine;

    public AnalyticsTransformationRuleUtility(IBCIEngineService bciEngine) {
        // The rule engine is fetched once at construction and reused for every lookup.
        this.transformationRuleEngine = bciEngine.geTransformationRuleEngine();
    }

    public int getScoreByTransformationId(int transformationId) {
        TransformationInfo transformationInfo = transformationRuleEngine.getTransformationInfo(transformationId);
        if (transformationInfo == null)
        {
            return 0;
        }
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
        if (transformationRules == null || transformationRules.length == 0 || !(transformationRules[0] instanceof AnalyticsTransformationRule))
        {
            return 0;
        }
        AnalyticsTransformationRule analyticsRule = (AnalyticsTransformationRule) transformationRules[0];
        return analyticsRule.getScore();
    }

    public String[] getParameterTypesByTransformationId(int transformationId) {
        TransformationInfo transformationInfo = transformationRuleEngine.getTransformationInfo(transformationId);
        if (transformationInfo == null)
        {
            return CollectionData.EMPTY_PARAMETER_ARRAY;
        }
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
        if (transformationRules == null || transformationRules.length == 0 || !(transformationRules[0] instanceof AnalyticsTransformationRule))
        {
            return CollectionData.EMPTY_PARAMETER_ARRAY;
        }
        AnalyticsTransformationRule analyticsRule = (AnalyticsTransformationRule) transformationRules[0];
        // Returns the rule's own array, which is null when the rule was built from a signature
        // without parameter types; the empty-array fallback covers only a missing or foreign rule.
        return analyticsRule.getParameterTypes();
    }
}
