/*
 * Builds and applies bytecode transformation rules that attach interceptors to Vert.x HTTP server,
 * HTTP client and connection-pool classes, plus a small separate rule set on the Vert.x core
 * constructors. The constructor assembles both rule sets and wraps each in its own applier over
 * the same BCI engine. The marker set is applied through applyRules, while the HTTP set is applied
 * through applyVertxRules and removed through unapplyVertxRules. The HTTP set depends on the async
 * instrumentation strategy's constructor flag, so a snapshot of that flag is kept and the set is
 * rebuilt before an application whenever the live flag differs. bindInterceptors separately
 * registers interceptor instances taken from the injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.ModifiableRuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCaptureSuppressionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams.ReactiveStreamsConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.Vertx36PlusInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpStatusCodeConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry.VertxHttpURITrackingProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.AsyncVertxHttpExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxClientConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.exit.VertxHttpExitInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ClassMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked as a javax.inject singleton, so the injector hands out one instance and with it one flag
 * snapshot and one pair of appliers.
 */
@Singleton
public class VertxHttpRuleApplier implements VertxHttpConstants {
	
	/**
	 * Passed to both rule set appliers built in the constructor as well as being this class's own
	 * logger.
	 */
	private static final IADLogger logger =
			ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http.VertxHttpRuleApplier");

	/**
	 * Applier for the Vert.x HTTP rule set; it has to be the modifiable kind because
	 * reconstructAkkaRuleSetIfNeeded swaps its rule set when the strategy flag changes.
	 */
	private final ModifiableRuleSetApplier ruleSetApplier;
	/**
	 * Applier for the marker rules alone; its rule set is fixed at construction, and applying or
	 * removing the HTTP rules never goes through it.
	 */
	private final RuleSetApplier markerRuleSetApplier;
	/**
	 * Built once in the constructor and never rebuilt, since the marker rules do not depend on the
	 * strategy flag.
	 */
	private final RuleSet vertxMarkerRules;

	/**
	 * The flag value that the rule set now held by ruleSetApplier was built with; comparing it to
	 * the live value is how a change is detected.
	 */
	private boolean previousValueForAsyncInstrumentationStrategy;
	/**
	 * Supplies the flag that decides whether addHttpErrorRules adds the status code consumer rule.
	 */
	private final AsyncInstrumentationStrategy asyncInstrumentationStrategy;

	/**
	 * The snapshot and the initial HTTP rule set are both taken from the same strategy here, so
	 * the first applyVertxRules rebuilds nothing unless the flag has changed since construction.
	 */
	@Inject
	public VertxHttpRuleApplier(IBCIEngineService bciEngine, AsyncInstrumentationStrategy asyncInstrumentationStrategy) {
		this.vertxMarkerRules = createVertxMarkerRules();
		this.asyncInstrumentationStrategy = asyncInstrumentationStrategy;
		previousValueForAsyncInstrumentationStrategy = asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
		RuleSet ruleSet = createVertxHttpRules(asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync());
		ruleSetApplier = new ModifiableRuleSetApplier(logger, bciEngine, ruleSet);
		markerRuleSetApplier = new RuleSetApplier(logger, bciEngine, vertxMarkerRules);
	}


	/**
	 * Takes fourteen interceptor instances from the injector and binds each through
	 * FastInterceptorClassRegistryBoot, so that the interceptor classes named by the rules can be
	 * reached as those instances.
	 */
	public void bindInterceptors() {
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// With no injector available nothing is bound and no error is raised; the method can
		// simply be called again once the injector exists.
		if (dagger != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpEntryStartInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpMarkerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpEntryCompletionInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpExitInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpErrorCodeInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpUriTrackingProducerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxHttpStatusCodeConsumerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxMarkerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncVertxHttpExitPointStartInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncVertxHttpExitPointEndInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxClientConsumerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertx36PlusInProcessproducerInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.asyncCaptureSuppressionInterceptor());
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.reactiveStreamsConsumerInterceptor());
		}
	}
	
	/**
	 * The rebuild check has to come before applyRules, so the rules applied always match the
	 * current flag. Example: built with the flag true, the set includes the setStatusCode consumer
	 * rule; if the flag now reads false, the set is first rebuilt without that rule and only then
	 * applied.
	 */
	public void applyVertxRules() {
		reconstructAkkaRuleSetIfNeeded();
		this.ruleSetApplier.applyRules();
	}
	
	/**
	 * Removes only what ruleSetApplier holds, which is the HTTP rule set; the marker rules are not
	 * touched.
	 */
	public void unapplyVertxRules() {
		this.ruleSetApplier.unapplyRules();
	}
	
	/**
	 * Applies only the marker rules on the Vert.x core constructors; the HTTP rules need their own
	 * applyVertxRules call.
	 */
	public void applyRules() {
		this.markerRuleSetApplier.applyRules();
	}

	/**
	 * When the snapshot and the live flag differ, it records the new value and installs a freshly
	 * built HTTP rule set into ruleSetApplier; when they match, the existing rule set object is
	 * kept as it is.
	 */
	private void reconstructAkkaRuleSetIfNeeded() {
		if (previousValueForAsyncInstrumentationStrategy != asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
			previousValueForAsyncInstrumentationStrategy =  asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync();
			RuleSet newRuleSet = createVertxHttpRules(asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync());
			ruleSetApplier.setRuleSet(newRuleSet);
		}
	}


	/**
	 * Static and package-private, so the rule set can be built without an instance. Gathers the
	 * rules into one set in five groups; only the error group depends on the flag, giving 27 add
	 * calls when it is false and 28 when it is true. Several rules target the same class and
	 * method with different interceptors: ClientConnection.createRequest, for example, receives
	 * VertxHttpExitInterceptor, VertxClientConsumerInterceptor and
	 * AsyncVertxHttpExitPointStartInterceptor.
	 */
	static RuleSet createVertxHttpRules(boolean usingConstructorInstrForAsync) {
		Set<TransformationRule> rules = new HashSet<TransformationRule>();
		addHttpEntryRules(rules);
		addHttpExitRules(rules);
		addHttpErrorRules(rules, usingConstructorInstrForAsync);
		addHttpAsyncCorrelationRules(rules);
		createAsyncARTRules(rules);
		return new RuleSet("Vert.x HTTP Rules", rules);
	}
	
	/**
	 * Two rules, both placing VertxMarkerInterceptor on io.vertx.core.impl.VertxImpl constructors.
	 * Unlike the HTTP rules, which match by method name alone, these use MethodInfo to choose
	 * constructors by their parameter types as well as by name.
	 */
	static RuleSet createVertxMarkerRules() {
		Set<TransformationRule> rules = new HashSet<TransformationRule>();
		StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.impl.VertxImpl");
		MethodInfo methodInfo = new MethodInfo("<init>", new String[]{"io.vertx.core.VertxOptions", "io.vertx.core.Handler"});
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodInfo);
		TransformationRule vertxRule = new TransformationRule(classNameFilter, VertxMarkerInterceptor.class);
		rules.add(vertxRule);
		// Second constructor signature: a Transport replaces the Handler as the second parameter,
		// and each signature needs its own rule.
		StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.impl.VertxImpl");
		MethodInfo methodInfo1 = new MethodInfo("<init>", new String[]{"io.vertx.core.VertxOptions", "io.vertx.core.net.impl.transport.Transport"});
		MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodInfo1);
		TransformationRule vertxRule1 = new TransformationRule(classNameFilter1, VertxMarkerInterceptor.class);
		rules.add(vertxRule1);
		return new RuleSet("Vert.x Marker Rules", rules);
	}

	/**
	 * Adds eight server-side rules. handleMessage on the two server connection classes starts the
	 * entry, the response constructor marks it, and prepareHeaders completes it; processMessage
	 * and handleMessage carry activity producers, and handleEnd on the request carries the
	 * consumer.
	 */
	private static void addHttpEntryRules(Set<TransformationRule> rules) {
		
		
		// One validator shared by five rules below: both start rules, both processMessage
		// producers and the Vertx36Plus producer. Its single class match condition is that the
		// value gathered at position 0 with the chain "this" implements
		// io.netty.handler.codec.http.HttpRequest.
		ValidatorConfig serverHttpRequestValidatorConfig = new ValidatorConfig();
		ClassMatchCondition matchHttpRequest = new ClassMatchCondition(POJOMatchType.IMPLEMENTS_INTERFACE, 
				"io.netty.handler.codec.http.HttpRequest");
		matchHttpRequest.setDataGathererConfig(
				MIDCUtils.createPositionDataGathererConfig(new String[] { "this"}, 0));
		serverHttpRequestValidatorConfig.setClassMatchConditions(new ClassMatchCondition[]{matchHttpRequest});
		
		// Class names are compared with EQUALS, so the start interceptor needs one rule for
		// ServerConnection and another for Http1xServerConnection; any other class name matches
		// neither.
		StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.ServerConnection");
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "handleMessage");
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
		TransformationRule rule = new TransformationRule(classNameFilter, VertxHttpEntryStartInterceptor.class, 
				new VertxHttpRuleContext(serverHttpRequestValidatorConfig));
		rules.add(rule);
		
		StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xServerConnection");
		StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleMessage");
		MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
		TransformationRule rule1 = new TransformationRule(classNameFilter1, VertxHttpEntryStartInterceptor.class,
				new VertxHttpRuleContext(serverHttpRequestValidatorConfig));
		rules.add(rule1);
		
		// Both of these rules are on HttpServerResponseImpl: its constructor gets the entry marker
		// interceptor and prepareHeaders gets the completion interceptor. Neither carries a rule
		// context.
		StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpServerResponseImpl");
		MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2,
				new StringMatchBoot(StringMatchBootType.EQUALS,"<init>"));
		TransformationRule rule2 = new TransformationRule(classNameFilter2, VertxHttpEntryMarkerInterceptor.class);
		rules.add(rule2);
		
		StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpServerResponseImpl");
		MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3,
				new StringMatchBoot(StringMatchBootType.EQUALS,"prepareHeaders"));
		TransformationRule rule3 = new TransformationRule(classNameFilter3, VertxHttpEntryCompletionInterceptor.class);
		rules.add(rule3);
		
		// The processMessage producers gather through the invoked chain "currentRequest", and the
		// shared HttpRequest validator is passed into the same activity context along with both
		// flags set to true.
		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"currentRequest"});
		
		StringMatchBoot classNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.ServerConnection");
		StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "processMessage");
		MatchClassNameFilter classNameFilter4 = new MatchClassNameFilter(classNameMatcher4, methodNameMatcher4);
		TransformationRule rule4 = new TransformationRule(classNameFilter4, ActivityInProcessProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, true, serverHttpRequestValidatorConfig));
		rules.add(rule4);
		
		// A separate gatherer config is built for the second class rather than reusing
		// dataGathererConfig, so each rule has its own instance.
		MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"currentRequest"});
		StringMatchBoot classNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xServerConnection");
		StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "processMessage");
		MatchClassNameFilter classNameFilter5 = new MatchClassNameFilter(classNameMatcher5, methodNameMatcher5);
		TransformationRule rule5 = new TransformationRule(classNameFilter5, ActivityInProcessProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, true, true, serverHttpRequestValidatorConfig));
		rules.add(rule5);
		
		// Http1xServerConnection.handleMessage already carries the start rule; this second rule
		// adds Vertx36PlusInProcessProducerInterceptor there, with no data gatherer (null) but
		// still with the shared validator.
		StringMatchBoot classNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xServerConnection");
		StringMatchBoot methodNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleMessage");
		MatchClassNameFilter classNameFilter6 = new MatchClassNameFilter(classNameMatcher6, methodNameMatcher6);
		TransformationRule rule6 = new TransformationRule(classNameFilter6, 
				Vertx36PlusInProcessProducerInterceptor.class,CustomActivityContextHelper.createCustomActivityContext(null, true, true, serverHttpRequestValidatorConfig));
		rules.add(rule6);
		
		// The consumer side gathers the HttpServerRequestImpl itself through "this" and passes the
		// flags as true, false with no validator, whereas the producer rules above pass true,
		// true.
		MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
		StringMatchBoot classNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpServerRequestImpl");
		StringMatchBoot methodNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleEnd");
		MatchClassNameFilter classNameFilter7 = new MatchClassNameFilter(classNameMatcher7, methodNameMatcher7);
		TransformationRule rule7 = new TransformationRule(classNameFilter7, ActivityInProcessConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, false, null));
		rules.add(rule7);
		
	}
	
	/**
	 * Adds three rules placing VertxHttpExitInterceptor on createRequest in three client classes.
	 * Those same class and method pairs get further rules in addHttpAsyncCorrelationRules and
	 * createAsyncARTRules.
	 */
	private static void addHttpExitRules(Set<TransformationRule> rules) {			
		StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.ClientConnection");
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "createRequest");
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
		TransformationRule rule = new TransformationRule(classNameFilter, VertxHttpExitInterceptor.class);
		rules.add(rule);
		
				// The $ in this name is the JVM binary name of the nested class StreamImpl inside
				// Http1xClientConnection, which is the form an EQUALS class-name match has to use.
				StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xClientConnection$StreamImpl");
				StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "createRequest");
				MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
				TransformationRule rule1 = new TransformationRule(classNameFilter1, VertxHttpExitInterceptor.class);
				rules.add(rule1);
				
				StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xClientConnection");
				StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "createRequest");
				MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher2);
				TransformationRule rule2 = new TransformationRule(classNameFilter2, VertxHttpExitInterceptor.class);
				rules.add(rule2);
	}

	/**
	 * setStatusCode on HttpServerResponseImpl always gets the error code interceptor, and the
	 * HttpServerRequestImpl constructor always gets URI tracking. A true flag adds a third rule on
	 * setStatusCode.
	 */
	private static void addHttpErrorRules(Set<TransformationRule> rules, boolean usingConstructorInstrForAsync) {
		StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpServerResponseImpl");
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "setStatusCode");
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
		TransformationRule rule = new TransformationRule(classNameFilter, VertxHttpErrorCodeInterceptor.class);
		rules.add(rule);
		
		
		// The URI tracking producer is placed on the request constructor, so it runs once for each
		// request object created.
		StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpServerRequestImpl");
		StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
		MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher2);
		
		// This one is a position-based gatherer (position 0, chain "this"), like the one in the
		// entry validator, unlike the invoked gatherers used by most activity rules.
		MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[] { "this"}, 0);
		
		TransformationRule rule2 = new TransformationRule(classNameFilter2, VertxHttpURITrackingProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, false, null));
		rules.add(rule2);

		// This is the only flag-dependent block. With the flag false, setStatusCode carries the
		// error code interceptor alone; with it true, it also gets a status code consumer that
		// gathers "this" through an invoked config, with both flags false.
		if (usingConstructorInstrForAsync) {
			StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpServerResponseImpl");
			StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "setStatusCode");
			MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3, methodNameMatcher3);
			
			MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createInvokedDataGathererConfig(new String[] { "this"});
			
			TransformationRule rule3Consumer = new TransformationRule(classNameFilter3, VertxHttpStatusCodeConsumerInterceptor.class,
					CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, false, false, null));
			rules.add(rule3Consumer);
			

		}
	
	}

	/**
	 * Adds eight rules: ReactiveStreamsConsumerInterceptor on responseComplete for both server
	 * connection classes; a producer on the HttpClientRequestImpl constructor;
	 * VertxClientConsumerInterceptor on createRequest for the three client classes; and activity
	 * consumers on doHandleResponse and handleResponse.
	 */
	private static void addHttpAsyncCorrelationRules(Set<TransformationRule> rules) {
		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
		StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.ServerConnection");
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "responseComplete");
		MatchClassNameFilter classNameFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
		TransformationRule rule = new TransformationRule(classNameFilter, ReactiveStreamsConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, true, false, null));
		rules.add(rule);
		
		
		// Same rule for Http1xServerConnection, because the class name has to match exactly.
		MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
		StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xServerConnection");
		StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "responseComplete");
		MatchClassNameFilter classNameFilter1 = new MatchClassNameFilter(classNameMatcher1, methodNameMatcher1);
		TransformationRule rule1 = new TransformationRule(classNameFilter1, ReactiveStreamsConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, true, false, null));
		rules.add(rule1);
		
		
		// The client request producer passes true, true like the server producers, but without a
		// validator, so no HttpRequest class match condition goes into its context.
		MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
		StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpClientRequestImpl");
		StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
		MatchClassNameFilter classNameFilter2 = new MatchClassNameFilter(classNameMatcher2, methodNameMatcher2);
		TransformationRule rule2 = new TransformationRule(classNameFilter2, ActivityInProcessProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, true, null));
		rules.add(rule2);
		
		// The client consumer context has a null gatherer and both flags false; the same context
		// is repeated for each of the three createRequest class names.
		StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.ClientConnection");
		StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "createRequest");
		MatchClassNameFilter classNameFilter3 = new MatchClassNameFilter(classNameMatcher3, methodNameMatcher3);
		TransformationRule rule3 = new TransformationRule(classNameFilter3, VertxClientConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(null, false, false, null));
		rules.add(rule3);
		
		StringMatchBoot classNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xClientConnection$StreamImpl");
		StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS, "createRequest");
		MatchClassNameFilter classNameFilter4 = new MatchClassNameFilter(classNameMatcher4, methodNameMatcher4);
		TransformationRule rule4 = new TransformationRule(classNameFilter4, VertxClientConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(null, false, false, null));
		rules.add(rule4);
		
		StringMatchBoot classNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.Http1xClientConnection");
		StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS, "createRequest");
		MatchClassNameFilter classNameFilter5 = new MatchClassNameFilter(classNameMatcher5, methodNameMatcher5);
		TransformationRule rule5 = new TransformationRule(classNameFilter5, VertxClientConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(null, false, false, null));
		rules.add(rule5);
		
		// Both response handler methods on HttpClientRequestImpl get the same consumer rule, each
		// with its own gatherer config that gathers "this".
		MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
		StringMatchBoot classNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpClientRequestImpl");
		StringMatchBoot methodNameMatcher6 = new StringMatchBoot(StringMatchBootType.EQUALS, "doHandleResponse");
		MatchClassNameFilter classNameFilter6 = new MatchClassNameFilter(classNameMatcher6, methodNameMatcher6);
		TransformationRule rule6 = new TransformationRule(classNameFilter6, ActivityInProcessConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null));
		rules.add(rule6);
		
		MethodInvocationDataGathererConfig dataGathererConfig4 = MIDCUtils.createInvokedDataGathererConfig(new String[] {"this"});
		StringMatchBoot classNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, "io.vertx.core.http.impl.HttpClientRequestImpl");
		StringMatchBoot methodNameMatcher7 = new StringMatchBoot(StringMatchBootType.EQUALS, "handleResponse");
		MatchClassNameFilter classNameFilter7 = new MatchClassNameFilter(classNameMatcher7, methodNameMatcher7);
		TransformationRule rule7 = new TransformationRule(classNameFilter7, ActivityInProcessConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig4, true, false, null));
		rules.add(rule7);
		
	}
	
	/**
	 * Adds six rules: AsyncVertxHttpExitPointStartInterceptor on createRequest for the three
	 * client classes, AsyncVertxHttpExitPointEndInterceptor on doHandleResponse and
	 * handleResponse, and AsyncCaptureSuppressionInterceptor on Pool.acquireConnection. The start
	 * and end rules sit on the same methods that addHttpExitRules and addHttpAsyncCorrelationRules
	 * instrument.
	 */
	private static void createAsyncARTRules(Set<TransformationRule> rules) {
		
		// Here the class name goes to MatchClassNameFilter as a plain String, while the rules for
		// className3 and className4 below wrap theirs in an EQUALS StringMatchBoot.
		String className = "io.vertx.core.http.impl.ClientConnection";
		String methodName = "createRequest";
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,methodName);
		MatchClassNameFilter filter = new MatchClassNameFilter(className, methodNameMatcher);
		TransformationRule rule = new TransformationRule(filter, AsyncVertxHttpExitPointStartInterceptor.class);
		rules.add(rule);
		
		String className1 = "io.vertx.core.http.impl.Http1xClientConnection$StreamImpl";
		String methodName1 = "createRequest";
		StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS,methodName1);
		MatchClassNameFilter filter1 = new MatchClassNameFilter(className1, methodNameMatcher1);
		TransformationRule rule1 = new TransformationRule(filter1, AsyncVertxHttpExitPointStartInterceptor.class);
		rules.add(rule1);
		
		String className2 = "io.vertx.core.http.impl.Http1xClientConnection";
		String methodName2 = "createRequest";
		StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS,methodName2);
		MatchClassNameFilter filter2 = new MatchClassNameFilter(className2, methodNameMatcher2);
		TransformationRule rule2 = new TransformationRule(filter2, AsyncVertxHttpExitPointStartInterceptor.class);
		rules.add(rule2);
		
		
		// The two end rules cover both response handling methods of HttpClientRequestImpl,
		// mirroring the consumer rules on the same methods.
		String className3 = "io.vertx.core.http.impl.HttpClientRequestImpl";
		String methodName3 = "doHandleResponse";
		StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS,methodName3);
		MatchClassNameFilter filter3 = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS,className3), methodNameMatcher3);
		TransformationRule rule3 = new TransformationRule(filter3, AsyncVertxHttpExitPointEndInterceptor.class);
		rules.add(rule3);
		
		String className4 = "io.vertx.core.http.impl.HttpClientRequestImpl";
		String methodName4 = "handleResponse";
		StringMatchBoot methodNameMatcher4 = new StringMatchBoot(StringMatchBootType.EQUALS,methodName4);
		MatchClassNameFilter filter4 = new MatchClassNameFilter(new StringMatchBoot(StringMatchBootType.EQUALS,className4), methodNameMatcher4);
		TransformationRule rule4 = new TransformationRule(filter4, AsyncVertxHttpExitPointEndInterceptor.class);
		rules.add(rule4);
		
		// Pool.acquireConnection in io.vertx.core.http.impl.pool gets the capture suppression
		// interceptor, with its class name again given as a plain String.
		StringMatchBoot methodNameMatcher5 = new StringMatchBoot(StringMatchBootType.EQUALS,"acquireConnection");
		MatchClassNameFilter filter5 = new MatchClassNameFilter("io.vertx.core.http.impl.pool.Pool", methodNameMatcher5);
		TransformationRule rule5 = new TransformationRule(filter5, AsyncCaptureSuppressionInterceptor.class);
		rules.add(rule5);
	}
}
