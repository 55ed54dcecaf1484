/*
 * Builds and installs two bytecode-instrumentation rules for JRuby Net::HTTP requests. Both rules
 * instrument only methods named __file__. The first matches classes whose names start with the
 * Net::HTTP$$request prefix and routes them to the exit interceptor. The second matches
 * Net::HTTP#request_ classes loaded by JRuby's one-shot class loader and routes them to the
 * correlation interceptor. The rule set is built once in the constructor into a RuleSetApplier,
 * and apply and unapply delegate to it. bindInterceptors registers both interceptors, as injected
 * instances when an injector exists, otherwise by class name and class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ABasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ARuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.StringMatchClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.methodfilters.MethodNameListMatchFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.SingleSpecifiedRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.JRubyHttpCorrelationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JRubyRuleApplier implements IRuleApplier {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jrubyJRubyRuleApplier");

    /**
     * The exit rule uses this "$$request" prefix, while the correlation rule matches the separate
     * "#request_" prefix.
     */
    private static final String jRubyHttpLibClassPrefix = "rubyjit/Net::HTTP$$request";
    /**
     * Both rules use this as their only method name.
     */
    private static final String method = "__file__";

    private final RuleSetApplier ruleSetApplier;

    public JRubyRuleApplier(IBCIEngineService bciEngine){
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, getJRubyRules());
    }

    @Override
    public void bindInterceptors() {
        // When no injector is available, both interceptors are bound by class name and class
        // instead of as instances.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jRubyHttpCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jRubyHttpNetExitInterceptor());
        } else {
            InterceptorClassRegistryBoot.bindClass(JRubyHttpCorrelationInterceptor.class.getName(), JRubyHttpCorrelationInterceptor.class);
            InterceptorClassRegistryBoot.bindClass(JRubyHttpNetExitInterceptor.class.getName(), JRubyHttpNetExitInterceptor.class);
        }
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    private RuleSet getJRubyRules(){
        //add all transaction hooking points to set and create new rule set
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        //1. Net::HTTP request exit points
        StringMatchBoot classNameStringMatch = new StringMatchBoot("STARTSWITH", jRubyHttpLibClassPrefix);

        // The same prefix match drives both the basic and the runtime class filters, so both
        // stages check the same class-name prefix.
        ABasicClassFilter classFilter = new StringMatchClassFilter(classNameStringMatch);
        ARuntimeClassFilter runtimeClassFilter = new SingleSpecifiedRuntimeFilter(classNameStringMatch);
        AByteCodeClassFilter byteCodeClassFilter = new ALLByteCodeClassFilter();
        ClassMethodFilter classMethodFilter =
                new ClassMethodFilter(classFilter, runtimeClassFilter, byteCodeClassFilter, new MethodNameListMatchFilter(Collections.singleton(method)));

        TransformationRule rule = new TransformationRule(classMethodFilter, JRubyHttpNetExitInterceptor.class);
        rules.add(rule);

        //2. correlation rule: JIT-compiled Net::HTTP#request_ classes loaded by the JRuby one-shot class loader
        ABasicClassFilter basic = new ABasicClassFilter(){

        	public boolean matchClass(BasicClassInfo args) {
        		return args.getClassName().startsWith("rubyjit/Net::HTTP#request_")
        				&& args.getLoader().getClass().getName().equals("org.jruby.util.ClassCache$OneShotClassLoader")
        				; 
        	}

        	// Loads BasicClassInfo when preloading is requested, because matchClass depends on it.
        	public void preLoadReferencedClasses() throws ClassNotFoundException {
        	    Class.forName(BasicClassInfo.class.getName());
        	}
        	
        	// Equality is based on the runtime class alone, so any two instances of this anonymous
        	// filter hash and compare as equal.
        	@Override
        	 public int hashCode() {
			    return this.getClass().hashCode();	    
			  }
			 
			  @Override
			  public boolean equals(Object that) {
				return this.getClass().equals(that.getClass());	    
			  }
        };
        
        // Unlike the first rule, the runtime stage uses ALLRuntimeClassFilter instead of repeating
        // the name match.
        ClassMethodFilter filter = new ClassMethodFilter(basic, new ALLRuntimeClassFilter(), new ALLByteCodeClassFilter(), new MethodNameListMatchFilter(Collections.singleton(method)));
        TransformationRule correlationRule = new TransformationRule(filter, JRubyHttpCorrelationInterceptor.class);
        rules.add(correlationRule);
        
        // The rules live in a HashSet, so the rule set receives them in no particular order.
        return new RuleSet("JRuby Httparty Rules", rules);
    }
}
