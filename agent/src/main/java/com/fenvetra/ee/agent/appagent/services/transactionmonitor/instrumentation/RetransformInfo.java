package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;

import java.util.Set;

/**
 * This class encapsulates the information needed to retransform a given class.
 * Depending on the context the method of retransformation is different viz:
 *  - For rule based retransformation, we use the set of rules registered.
 *  - For property based we use the IInstrumentation listener to notify based on property change event
 *
 */
public class RetransformInfo {
    //if the retransformation is rule based this holds the reference to the rule
    private Set<AClassTransformationRule> rulesForClass;
    //if retransformation is property based then this holds the property entry
    private String dynamicProperty;

    /**
     * Passing a null set makes this instance property based, even though no property is set, so
     * getDynamicProperty returns null.
     */
    public RetransformInfo(Set<AClassTransformationRule> rules){
        rulesForClass = rules;
    }

    public RetransformInfo(String dynamicProperty){
        this.dynamicProperty = dynamicProperty;
    }

    public Set<AClassTransformationRule> getRulesForClass(){
        return rulesForClass;
    }

    public String getDynamicProperty(){
        return dynamicProperty;
    }

    public boolean isRuleBased(){
        return rulesForClass != null;
    }

    /**
     * Defined as the opposite of isRuleBased, not by checking that dynamicProperty is set.
     */
    public boolean isPropertyBased(){
        return !isRuleBased();
    }
}
