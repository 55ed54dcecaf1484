/*
 * Attaches a CustomExitConfiguration to a transformation rule so that the interceptor can find the
 * exit settings at run time from only a transformation ID. findExitConfiguration asks the
 * transaction monitor's rule engine for the rules matching that ID and returns the configuration
 * from the first matching rule whose context is of this type. Equality and hashing are based on
 * the wrapped configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.customcorrelation;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.util.collections.EqualsUtil;

public class CustomExitTransformationContext extends ATransformationRuleContext
{
    private final CustomExitConfiguration exitConfiguration;


    public CustomExitTransformationContext(CustomExitConfiguration config)
    {
        this.exitConfiguration = config;
    }
    
    protected int _hashCode()
    {
        // CustomExitConfiguration defines no hashCode of its own, so this is the configuration's
        // identity hash; 37 is the fixed value used when there is no configuration.
        return exitConfiguration == null ?  37 : exitConfiguration.hashCode();
    }

    protected boolean _equals(ATransformationRuleContext other) 
    {
        // Compares the wrapped configurations through EqualsUtil; the cast means the other context
        // must be of this same class.
        return EqualsUtil.safeCompareObjects(exitConfiguration,((CustomExitTransformationContext)other).exitConfiguration);
    }


    public CustomExitConfiguration getExitConfiguration()
    {
        return exitConfiguration;
    }



    /**
     * find the first custom exit configuration among the rules matching the transformation
     *
     * @return the configuration, or null if none matches
     */
    public static CustomExitConfiguration findExitConfiguration(int transformationID)
    {
        TransformationInfo transformationInfo  =
                TransactionMonitoringService.getTransactionMonitor().getBciEngine().geTransformationRuleEngine().
                getTransformationInfo(transformationID);
        TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
        // Rules are scanned in the order the engine returns them; rules with another context type
        // or with a null configuration are skipped, so the first qualifying rule wins.
        for (TransformationRule transformationRule : transformationRules)
        {
            ATransformationRuleContext ruleContext = transformationRule.getTransformationRuleContext();
            if (ruleContext instanceof CustomExitTransformationContext
                    && ((CustomExitTransformationContext) ruleContext).getExitConfiguration() != null)
            {
                CustomExitTransformationContext customCorrelationContext =
                        (CustomExitTransformationContext) ruleContext;
                return customCorrelationContext.getExitConfiguration();
            }
        }
        return null;
    }


}
