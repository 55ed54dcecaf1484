/*
 * Sets up entry instrumentation for Axon command handling. A single static rule set attaches
 * Axon31xEntryInterceptor or Axon24xEntryInterceptor to the handle method of the aggregate
 * constructor handler and the aggregate command handler classes, which makes four rules in all.
 * Each instance wraps that set in a RuleSetApplier. Callers run bind() to register the two
 * interceptor instances with FastInterceptorClassRegistryBoot and then apply() to hand the rules
 * to the BCI engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

class AxonEntryRules {

	  /**
	   * Built once when the class is initialised and shared by every instance, so the rules cannot
	   * vary between appliers.
	   */
	  private static final RuleSet RULES_SET =  createAxonEntryRules();
	  
	  private final RuleSetApplier ruleSetApplier;
	  
	  private final Axon31xEntryInterceptor axon31xEntryInterceptor;
	  private final Axon24xEntryInterceptor axon24xEntryInterceptor;
	  
	  
	    public AxonEntryRules(IBCIEngineService bciEngineService, AxonConstructorArgs axonConstructorArgs, IADLogger logger) {
	            // The interceptor instances come from the shared holder, so bind() registers the
	            // same objects that any other user of AxonConstructorArgs receives.
	            this.ruleSetApplier = new RuleSetApplier(logger, bciEngineService, RULES_SET);
	            this.axon31xEntryInterceptor = axonConstructorArgs.getAxon31xEntryInterceptor();
	            this.axon24xEntryInterceptor = axonConstructorArgs.getAxon24xEntryInterceptor();
	    }

	    /**
	     * Interceptors must be bound before rules can be applied against them
	     */
	    public void bind() {
	        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(axon31xEntryInterceptor);
	        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(axon24xEntryInterceptor);
	    }


	    public void apply() {
	        ruleSetApplier.applyRules();
	    }
	    
	    private static RuleSet createAxonEntryRules() {
	        // Both variants go into one set, so a single applyRules() call covers the 31x and 24x
	        // class names together.
	        Set<TransformationRule> rules = new HashSet<TransformationRule>();

	        addEntryRules31x(rules);
	        addEntryRules24x(rules);
	        return new RuleSet("Axon Framework Entry Rules", rules);
	    }
	    
	    
	    //AggregateConstructorCommandHandler
	    //public Object handle(CommandMessage<?> command)
	    //AggregateCommandHandler
	    //public Object handle(CommandMessage<?> command)
	    private static void addEntryRules31x(Set<TransformationRule> rules){
	    	
	    	String methodName = AxonConstants.HANDLE_METHOD;
	    	// The 31x handle takes only a CommandMessage; this one-element parameter list is part
	    	// of each filter below.
	    	String[] paramsTypes = {AxonConstants.COMMAND_MESSAGE_INTERFACE};
	    	MethodInfo method = new MethodInfo(methodName,paramsTypes);
	    	MatchClassNameFilter filterHandlerConstructor = new MatchClassNameFilter(AxonConstants.AGGREGATE_CONSTRUCTOR_COMMAND_HANDLER_31x, method);
	    	// Methods matched by this filter are bound to the Axon31xEntryInterceptor class, which
	    	// must already be registered through bind().
	    	TransformationRule handlerConstructorTransformationRule = new TransformationRule(filterHandlerConstructor, Axon31xEntryInterceptor.class);
	    	rules.add(handlerConstructorTransformationRule);

	    	MethodInfo method1 = new MethodInfo(methodName,paramsTypes);
			MatchClassNameFilter filterHandler = new MatchClassNameFilter(AxonConstants.AGGREGATE_COMMAND_HANDLER_31x, method1);
	    	TransformationRule handlerTransformationRule = new TransformationRule(filterHandler, Axon31xEntryInterceptor.class);
	    	rules.add(handlerTransformationRule);
	    		    	
	    }
	    

	    private static void addEntryRules24x(Set<TransformationRule> rules){
	    	
	    	String methodName = AxonConstants.HANDLE_METHOD;
	    	// The 24x handle takes a UnitOfWork as its second parameter, so this two-type list is
	    	// what tells these rules apart from the 31x ones, together with the annotation package
	    	// in the class names.
	    	String[] paramsTypes = {AxonConstants.COMMAND_MESSAGE_INTERFACE, AxonConstants.UNIT_OF_WORK_INTERFACE};

	    	MethodInfo method = new MethodInfo(methodName,paramsTypes);
	    	MatchClassNameFilter filterHandlerConstructor = new MatchClassNameFilter(AxonConstants.AGGREGATE_CONSTRUCTOR_COMMAND_HANDLER_24x, method);
	    	// Methods matched here are bound to Axon24xEntryInterceptor.
	    	TransformationRule handlerConstructorTransformationRule  = new TransformationRule(filterHandlerConstructor, Axon24xEntryInterceptor.class);
	    	rules.add(handlerConstructorTransformationRule);


	    	MethodInfo method2 = new MethodInfo(methodName,paramsTypes);
			MatchClassNameFilter filterHandlerCommand = new MatchClassNameFilter(AxonConstants.AGGREGATE_COMMAND_HANDLER_24x, method2);
	    	TransformationRule handlerCommandTransformationRule  = new TransformationRule(filterHandlerCommand, Axon24xEntryInterceptor.class);
	    	rules.add(handlerCommandTransformationRule);

	    }
}
