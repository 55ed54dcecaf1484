/*
 * Installs an interception rule, once, that hooks the main method of org.jboss.modules.Main with
 * JBossOnStartInterceptor. The constructor registers the interceptor class and builds the list of
 * targets, each a class name with its method names. start then wraps the given engine in a
 * BCIRuleApplier. On the first call only, it turns each target into a class-name filter and a
 * transformation rule and applies that rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.osgi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jboss.JBossOnStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

public class OSGiOnStartRuleApplier implements IOSGiRuleApplier{
	
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSGiOnStartRuleApplier");
    
    /**
     * Set to true after the first start has run applyRules, so later start calls skip reapplying
     * the rules.
     */
    private  boolean hasRulesBeenApplied = false;
    
    private BCIRuleApplier ruleApplier;

	private List<TransformationDetailsHolder> transformationDetailsHolder;
    
    public OSGiOnStartRuleApplier() {
    	// The interceptor is bound under its own class name before any rule that names it is
    	// applied.
    	InterceptorClassRegistryBoot.bindClass(JBossOnStartInterceptor.class.getName(), JBossOnStartInterceptor.class);
    	// register the list of class methods we want to bind too
    	transformationDetailsHolder = new ArrayList<TransformationDetailsHolder>();
    	transformationDetailsHolder.add(new TransformationDetailsHolder("org.jboss.modules.Main", new String[]{"main"}, JBossOnStartInterceptor.class));
    }
	
    /**
     * One target: a class name, the method names to match in it, and the interceptor class to
     * attach.
     */
    private class TransformationDetailsHolder {
    	private String className;
    	private String[] methodNames;
    	private Class interceptor;
    	
    	public TransformationDetailsHolder(String className, String[] methodNames, Class interceptor){
    		this.className = className;
    		this.methodNames = methodNames;
    		this.interceptor = interceptor;
    	}
    }
 
	/**
	 * Uses ruleApplier, which only start assigns, so start must have run before this method is
	 * called.
	 */
	public void applyRules() {
    	for (TransformationDetailsHolder transformationDetails : transformationDetailsHolder){

	    	MatchClassNameFilter osgiFilter = new MatchClassNameFilter(transformationDetails.className , transformationDetails.methodNames);
			TransformationRule osgiRule = new TransformationRule(osgiFilter, transformationDetails.interceptor);
	
			ruleApplier.applyInterceptor(osgiRule);
    	}
	}

	public void start(IBCIEngineService bciEngine) {
		// A new rule applier is built on every call, even when the rules were already applied by
		// an earlier call.
		ruleApplier = new BCIRuleApplier(logger, bciEngine, false);
        if (!hasRulesBeenApplied) {
        	applyRules();
            hasRulesBeenApplied = true;
        }		
	}

}
