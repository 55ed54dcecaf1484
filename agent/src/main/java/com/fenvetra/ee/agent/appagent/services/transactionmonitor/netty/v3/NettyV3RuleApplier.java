/*
 * Builds one fixed set of bytecode transformation rules for Netty 3 HTTP traffic, then switches it
 * on or off in the instrumentation engine. The constructor assembles entry, exit and activity
 * rules into a single RuleSet and hands it to a RuleSetApplier. Later calls only apply or remove
 * that same set. The activity rules take one of two shapes, fixed at construction by the async
 * strategy. Interceptor instances are registered through bindInterceptors, except the SSL
 * interceptor, which is registered while the exit rules are built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AddClassAnnotationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncRuleHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskArg1AnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instrumentation rules for netty v3.x
 */
@Singleton
public class NettyV3RuleApplier {

	/**
	 * Static and shared by every instance; it is also handed to the RuleSetApplier in the
	 * constructor.
	 */
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v3.NettyV3RuleApplier");

	/**
	 * Holds the one RuleSet built at construction and never rebuilt, so a later change in the
	 * async strategy does not change which rules are applied or removed.
	 */
	private final RuleSetApplier ruleSetApplier;
    private final NettyUtils nettyUtils;
    private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;
    
    /**
     * Flag to keep track of whether the Netty v3.x rules were applied or removed. If these rules
     * are applied/removed from multiple threads, use this flag to drive the logic for these types of
     * rules. 
     */
    private boolean nettyV3RulesApplied;
	
    @Inject
    public NettyV3RuleApplier(IBCIEngineService bciEngine, NettyUtils nettyUtils, AsyncInstrumentationStrategy asyncInstrumentationStrategy) {
        // Both fields must be assigned before the rule set is built below, because createRuleSet
        // reads nettyUtils and asyncInstrumentationStrategy; building the set first would hit null
        // fields.
        this.nettyUtils = nettyUtils;
        this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, createRuleSet());
    }
    

    /**
     * Proactively binds the interceptors in the netty package; Please bind all the interceptors
     * instances that you want to use in your rules in this method
     */
    public void bindInterceptors()
    {
    	
        // If no injector is available yet, nothing is bound and no error is raised.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) 
        {
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV3EntryInterceptor());
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV3ExitInterceptor());
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyMarkerInterceptor());
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncCaptureSuppressionInterceptor());
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskArg1AnnouncementInterceptor());
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncTaskExecutionInterceptor());
        }
    }

    /**
     * Called only from the constructor. Each helper adds its rules into the one shared set, and
     * the activity branch is chosen from the strategy's answer at that moment.
     */
    private RuleSet createRuleSet() {
        // A HashSet, so the rules reach the RuleSet without any particular order.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        applyEntryRules(rules);
        applyExitRules(rules);
        applyCustomActivityRules(rules, asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync());
        return new RuleSet("Netty v3 HTTP rules", rules);
    }

    /**
     * Does not consult the flag, so a direct call applies the set again even when it is already
     * applied; addOrRemoveNettyV3Rules is the path that checks the flag first.
     */
    public void applyRules() {
        this.ruleSetApplier.applyRules();
        // Set only after the applier returns, so if applying throws, the flag stays false.
        this.nettyV3RulesApplied = true;
    }
    
    private void unapplyRules() {
        this.ruleSetApplier.unapplyRules();
        this.nettyV3RulesApplied = false;
    }
    
    
    /**
     * Adds or removes the Netty v3.x bciengine instrumentation rules.
     * 
     * @param enabled true if the Netty v3.x rules should be applied, false otherwise.
     */
    public void addOrRemoveNettyV3Rules(boolean enabled) {
    	// Acts only on a change of state. For example, enabled=true while the rules are already
    	// applied does nothing, and so does false while they are not applied.
    	if (!nettyV3RulesApplied && enabled) {
    		applyRules();
    	}
    	else if (nettyV3RulesApplied && !enabled) {
    		unapplyRules();
    	}
    }
    

	private void applyEntryRules(Set<TransformationRule> rules) {
		
		// The entry point is messageReceived with the entry parameter types, on classes matched by
		// superclass name SimpleChannelUpstreamHandler.
		MethodInfo methodInfo = new MethodInfo("messageReceived", NettyV3Constants.ENTRY_METHOD_PARAMS);
		MatchSuperClassNameFilter nettyEntryClassNameFilter = new MatchSuperClassNameFilter("org.jboss.netty.channel.SimpleChannelUpstreamHandler", methodInfo);

    	List<ClassMatchCondition> classMatchConditions = new ArrayList<ClassMatchCondition>();
		// The validator accepts only DefaultHttpRequest objects. Its data gatherer reaches the
		// object through getMessage(), with position 1 given to the gatherer.
		ClassMatchCondition classMatchCondition = new ClassMatchCondition(
                POJOMatchType.MATCHES_CLASS, "org.jboss.netty.handler.codec.http.DefaultHttpRequest");

		String[] getterChain  = { "getMessage()" };
		MethodInvocationDataGathererConfig midg = MIDCUtils.createPositionDataGathererConfig(getterChain, 1);
		classMatchCondition.setDataGathererConfig(midg );
		
		classMatchConditions.add(classMatchCondition);
		ValidatorConfig validatorConfig = this.nettyUtils.buildValidatorConfig(classMatchConditions );
		NettyRuleContext ruleContext = new NettyRuleContext(validatorConfig);

		TransformationRule rule = new TransformationRule(nettyEntryClassNameFilter, NettyV3EntryInterceptor.class, ruleContext, false);
		rules.add(rule);
		
		// A separate rule with no validator context: the constructor of Play's upstream handler,
		// with null for the parameter types, gets the marker interceptor.
		ClassMethodFilter classNameFilter =  nettyUtils.createClassMethodFilter(POJOMatchType.MATCHES_CLASS, "play.core.server.netty.PlayDefaultUpstreamHandler", "<init>", null);
		TransformationRule playRule = new TransformationRule(classNameFilter, NettyMarkerInterceptor.class);
		rules.add(playRule);
		
	}

	private void applyCustomActivityRules(Set<TransformationRule> rules, boolean usingConstructorInstrumentation) {
		// Exactly one of the two branches contributes rules. True adds constructor-based producer
		// and consumer activity rules; false adds async suppression and task correlation rules.
		if (usingConstructorInstrumentation) {
			//Rules to instrument client network call

			String className = "org.jboss.netty.channel.DownstreamMessageEvent";
			String methodName = "<init>";
			// The producer rule gathers from the constructed object itself, using getter chain
			// this at position 0.
			MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
	    	List<ClassMatchCondition> classMatchConditions = new ArrayList<ClassMatchCondition>();
			// The first accepted class is DefaultHttpRequest, gathered with this at position 2.
			ClassMatchCondition firstClassMatchCondition = new ClassMatchCondition(POJOMatchType.MATCHES_CLASS, "org.jboss.netty.handler.codec.http.DefaultHttpRequest");
			MethodInvocationDataGathererConfig firstMidg = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 2);
			firstClassMatchCondition.setDataGathererConfig(firstMidg );
			classMatchConditions.add(firstClassMatchCondition);
			// The second accepted class is NioClientSocketChannel, gathered with this at position
			// 0.
			ClassMatchCondition secondClassMatchCondition = new ClassMatchCondition(POJOMatchType.MATCHES_CLASS, "org.jboss.netty.channel.socket.nio.NioClientSocketChannel");
			MethodInvocationDataGathererConfig secondMidg = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
			secondClassMatchCondition.setDataGathererConfig(secondMidg);
			classMatchConditions.add(secondClassMatchCondition);
			ValidatorConfig validatorConfig = this.nettyUtils.buildValidatorConfig(classMatchConditions );
			
	        TransformationRule instrumentationRule = nettyUtils.createRule(className, methodName, null, 
	        		POJOMatchType.MATCHES_CLASS, validatorConfig, dataGathererConfig, ActivityInProcessProducerInterceptor.class);

			rules.add(instrumentationRule);

			// The same locals are reused for the second rule; each one is reassigned before use,
			// so nothing from the first rule carries over.
			className = "org.jboss.netty.channel.SimpleChannelUpstreamHandler";
			methodName = "channelDisconnected";
	        dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(
	        		new String[]{"getChannel()"}, 1);
	        
	        // A null validator, so the consumer interceptor on channelDisconnected has no class
	        // conditions; its gatherer reads getChannel() with position 1.
	        instrumentationRule = nettyUtils.createRule(className, methodName, null, 
	        		POJOMatchType.MATCHES_CLASS, null, dataGathererConfig, ActivityInProcessConsumerInterceptor.class);
			rules.add(instrumentationRule);	
		}
		else {

			// The suppression interceptor goes on NettyAsyncHttpProvider.doConnect and, below, on
			// ZlibEncoder.finishEncode, both matched by class name.
			MethodInfo connectMethodInfo = new MethodInfo("doConnect", NettyV3Constants.PROVIDER_PARAMS);
			ClassMethodFilter connectMatchFilter = new MatchClassNameFilter(
					"com.ning.http.client.providers.netty.NettyAsyncHttpProvider", connectMethodInfo);
			TransformationRule connectRule = new TransformationRule(connectMatchFilter,
					AsyncCaptureSuppressionInterceptor.class);
			rules.add(connectRule);

			MethodInfo encodingMethodInfo = new MethodInfo("finishEncode", NettyV3Constants.ENCODE_PARAMS);
			ClassMethodFilter encodeMatchFilter = new MatchClassNameFilter(
					"org.jboss.netty.handler.codec.compression.ZlibEncoder", encodingMethodInfo);
			TransformationRule encodeRule = new TransformationRule(encodeMatchFilter,
					AsyncCaptureSuppressionInterceptor.class);
			rules.add(encodeRule);

			// Rules for capturing async handler invocation
			MethodInfo startMethodInfo = new MethodInfo("addListener", NettyV3Constants.CHANNEL_FUTURE_PARAMS);
			// The task announcement is attached to addListener on DefaultChannelFuture.
			ClassMethodFilter startMatchFilter = new MatchClassNameFilter(
					"org.jboss.netty.channel.DefaultChannelFuture", startMethodInfo);
			TransformationRule startRule = new TransformationRule(startMatchFilter,
					AsyncTaskArg1AnnouncementInterceptor.class);
			// The announcement rule and the execution rule below get rule contexts built from the
			// same arguments, so both sides are configured alike.
			startRule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(
					4, ""));
			rules.add(startRule);

			MethodInfo endMethodInfo = new MethodInfo("operationComplete",
					NettyV3Constants.CHANNEL_FUTURE_LISTENER_PARAMS);
			ClassMethodFilter endMatchFilter = new MatchInterfaceFilter(
					"org.jboss.netty.channel.ChannelFutureListener", endMethodInfo);
			// Matched by interface, so every ChannelFutureListener implementation is covered.
			// Unlike the other rules, this one also adds the task-execution annotation class to
			// each matched class.
			TransformationRule endRule = new AddClassAnnotationTransformationRule(endMatchFilter,
					AsyncTaskExecutionInterceptor.class, AsyncRuleHelper.TASK_EXECUTION_INTERCEPTABLE_ANNOTATION_CLASS);
			endRule.setTransformationRuleContext(AsyncRuleHelper.createRuleContext(
					4, ""));
			rules.add(endRule);
		}
	}

	private void applyExitRules(Set<TransformationRule> rules)
    {
    	// The exit point is write with the exit parameter types, on classes implementing Channel.
    	MethodInfo methodInfo = new MethodInfo("write", NettyV3Constants.EXIT_METHOD_PARAMS);
		MatchInterfaceFilter nettyExitClassNameFilter = new MatchInterfaceFilter(
				"org.jboss.netty.channel.Channel",  methodInfo);    	

    	List<ClassMatchCondition> classMatchConditions = new ArrayList<ClassMatchCondition>();
		ClassMatchCondition firstClassMatchCondition = new ClassMatchCondition(
                POJOMatchType.MATCHES_CLASS, "org.jboss.netty.handler.codec.http.DefaultHttpRequest");
		String[] firstGetterChain  = { "this" };
		MethodInvocationDataGathererConfig firstMidg = MIDCUtils.createPositionDataGathererConfig(firstGetterChain,0);
		firstClassMatchCondition.setDataGathererConfig(firstMidg );
		classMatchConditions.add(firstClassMatchCondition);
		
		ClassMatchCondition secondClassMatchCondition = new ClassMatchCondition(
                POJOMatchType.MATCHES_CLASS, "org.jboss.netty.channel.socket.nio.NioClientSocketChannel");
		String[] secondGetterChain  = { "this" };
		// Unlike the first condition, this one gathers through the invoked-object gatherer instead
		// of a parameter position.
		MethodInvocationDataGathererConfig secondMidg = MIDCUtils.createInvokedDataGathererConfig(
				secondGetterChain);
		secondClassMatchCondition.setDataGathererConfig(secondMidg );
		classMatchConditions.add(secondClassMatchCondition);
    
		ValidatorConfig validatorConfig = this.nettyUtils.buildValidatorConfig(classMatchConditions );
		NettyRuleContext ruleContext = new NettyRuleContext(validatorConfig);

		// The same validator-backed rule context shape as the entry rule, carrying both class
		// conditions.
		TransformationRule rule = new TransformationRule(nettyExitClassNameFilter, NettyV3ExitInterceptor.class, ruleContext, false);

		rules.add(rule);
		
		// To support SSL
		// First bind the SSL fast interceptor instance
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// The SSL interceptor is bound here, during rule set construction, not in
		// bindInterceptors. With no injector, the binding is skipped but the SSL rule is still
		// added.
		if (dagger != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.nettyV3SslMethodInterceptor());
		}
		MethodInfo methodInfoDef = new MethodInfo("<init>", NettyV3Constants.NETTY_SSL_PARAM_TYPES);
		// An exact equals match on the class name through StringMatchBoot, unlike the filters
		// above, which take plain strings.
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter( new StringMatchBoot(
				StringMatchBootType.EQUALS, "org.jboss.netty.handler.ssl.SslHandler"), methodInfoDef);
		TransformationRule rule1 = new TransformationRule(classNameFilter, NettyV3SslMethodInterceptor.class);

		rules.add(rule1);
	}
}
