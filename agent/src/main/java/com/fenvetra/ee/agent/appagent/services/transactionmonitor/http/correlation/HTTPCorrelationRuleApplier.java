/*
 * Registers bytecode-instrumentation rules that attach HTTP exit-correlation interceptors to
 * several HTTP client stacks: the JDK HttpURLConnection, Commons HttpClient, Apache HttpClient 4.x
 * in sync and async form, Apache AHC, Synapse, a TIBCO BW transport driver,
 * HTTPClient.HTTPConnection and the Java 9 incubator client. bindInterceptors pulls interceptor
 * instances from the injector and binds each to the fast interceptor registry. apply runs a fixed
 * sequence of register methods. Each one builds class, interface or superclass filters narrowed by
 * method name or full signature, wraps each filter with an interceptor class in a rule, and passes
 * the rule to the engine given to the constructor, which is the only state the methods share.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NewImplementationTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseHttpCorrelationInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.Arrays;
import java.util.List;

public class HTTPCorrelationRuleApplier implements IRuleApplier {
    /**
     * Used with HTTP_URL_CONNECTION_CLASS_NAME for a second rule on that class, alongside the
     * writeRequests rule.
     */
    public static final String GET_INPUTSTREAM_METHOD_NAME = "getInputStream";

    /**
     * Dotted class name matched with EQUALS, both as the rule target and as the system-exclude
     * override, so only this exact class is affected and its subclasses are not.
     */
    public static final String HTTP_URL_CONNECTION_CLASS_NAME = "sun.net.www.protocol.http.HttpURLConnection";
    public static final String WRITE_REQUESTS_METHOD_NAME = "writeRequests";

    public static final String APACHE_HTTP_METHOD_DIRECTOR_CLASS_NAME = "org.apache.commons.httpclient.HttpMethodDirector";
    public static final String EXECUTE_METHOD_NAME = "executeMethod";
    
    public static final String TIBCO_BW_SERVLET_TRANSPORT_DRIVER = "com.tibco.plugin.share.http.wssdk.ServletTransportDriver";
    public static final String SEND_MESSAGE_NAME = "sendMessage";
    
    public static final String APACHE_ASYNC_HTTP_CLIENT_CLASS_NAME = "org.apache.ahc.AsyncHttpClient";
    public static final String APACHE_ASYNC_HTTP_CLIENT_SEND_REQUEST_METHOD_NAME = "sendRequest";
    
    public static final String SYNAPSE_HTTP_CLIENT_CLASS = "org.apache.synapse.transport.nhttp.HttpCoreNIOSender";
    public static final String SYNAPSE_HTTP_CLIENT_SEND_METHOD = "sendAsyncRequest";
    
    /**
     * Method names here are matched with EQUALS, so case matters: "Get" matches but "get" would
     * not.
     */
    public static final String HTTP_CLIENT_CONNECTION_CLASS = "HTTPClient.HTTPConnection";
    public static final String HTTP_CLIENT_CONNECTION_GET_METHOD = "Get";
    
    /**
     * Each of these three method names gets its own rule, and all of those rules share
     * HTTPClientDefaultInterceptor. "Get" is kept out of this array because it uses a different
     * interceptor.
     */
    private static final String[] HTTP_CLIENT_CONNECTION_METHODS = new String[] { "Post",
            "Put", "Delete" };
    
    private static final String APACHE_HTTP_CLIENT_EXECUTE_METHOD = "execute";
    private static final String APACHE_HTTP_RESPONSE = "org.apache.http.HttpResponse";
    private static final String APACHE_HTTP_HOST = "org.apache.http.HttpHost";
    private static final String APACHE_HTTP_REQUEST = "org.apache.http.HttpRequest";
    private static final String APACHE_HTTP_PROTOCOL_HTTP_CONTEXT = "org.apache.http.protocol.HttpContext";
    private static final String APACHE_HTTP_CLIENT_REQUEST_DIRECTOR = "org.apache.http.client.RequestDirector";
    private static final String APACHE_AHC_CODEC_HTTP_REQUEST_MESSAGE = "org.apache.ahc.codec.HttpRequestMessage";
    private static final String JAVA_UTIL_CONCURRENT_BLOCKING_QUEUE = "java.util.concurrent.BlockingQueue";
    /**
     * The 4.3+ rule matches implementors of this interface. Its method matcher checks only the
     * name, so every execute overload on an implementing class qualifies.
     */
    private static final String APACHE_V4_3_HTTP_CLIENT_INTERFACE ="org.apache.http.client.HttpClient";
    private static final String APACHE_V4_3_HTTP_CLIENT_EXECUTE_METHOD ="execute";
    private static final String APACHE_V4_1_HTTP_ASYNC_REQUEST_PRODUCER = "org.apache.http.nio.protocol.BasicAsyncRequestProducer";
    /**
     * "<init>" is the JVM's internal name for a constructor, so the rule that uses it targets
     * constructors of BasicAsyncRequestProducer subclasses, not a named method.
     */
    private static final String APACHE_V4_1_HTTP_ASYNC_CLIENT_METHOD = "<init>";
    private static final String APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION = "org.apache.http.impl.nio.DefaultNHttpClientConnection";
    private static final String APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST = "submitRequest";
    private static final String APACHE_V4_1_HTTP_ASYNC_CLIENT_HANDLER_SUPERCLASS = "org.apache.http.impl.nio.client.AbstractClientExchangeHandler";
    /**
     * These three callbacks end an async exchange, whether it completes, fails or is cancelled.
     * Both the activity consumer rule and the end-interceptor rule target all three.
     */
    private static final String[] APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS = new String[] { "responseCompleted",
        "executionFailed", "executionCancelled" };
    /**
     * These names live in the jdk.incubator.http package and are matched as plain strings, like
     * every other name here.
     */
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_CLASS = "jdk.incubator.http.MultiExchange";
    private static final String JAVA9_HTTP_RESPONSE_CLASS = "jdk.incubator.http.HttpResponse";
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_RESPONSE_METHOD = "response";
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_ASYNC_METHOD = "responseAsync";
    private static final String JAVA9_HTTP_MULTI_EXCHANGE_MULTI_RESP_ASYNC_METHOD = "multiResponseAsync";
    private static final String JAVA9_HTTP_CLIENT_CLASS = "jdk.incubator.http.HttpClient";
    private static final String JAVA9_HTTP_CLIENT_SEND_METHOD = "send";
    private static final String JAVA9_HTTP_CLIENT_SEND_ASYNC_METHOD = "sendAsync";
    private static final String JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS = "jdk.incubator.http.HttpResponse$BodyHandler";
    private static final String JAVA9_HTTP_CLIENT_MULTI_PROC_CLASS = "jdk.incubator.http.HttpResponse$MultiProcessor";
    private static final String JAVA_COMP_FUTURE_CLASS = "java.util.concurrent.CompletableFuture";
    private static final String JAVA9_HTTP_REQUEST_CLASS = "jdk.incubator.http.HttpRequest";
    

    private static final String HTTP_REQUEST_BASE = "org.apache.http.client.methods.HttpRequestBase";
    /**
     * Slash-separated JVM internal names, unlike the dotted names used by the filters. Position by
     * position they pair each interface with its template implementation in the
     * NewImplementationTransformationRule calls.
     */
    private static final String IFORKED_INSTANCE_TEMPLATE = "com/fenvetra/ee/agent/appagent/boot/intf/IForkedInstanceTemplate";
    private static final String IASYNC_EXIT_CORRELATION_TEMPLATE = "com/fenvetra/ee/agent/appagent/boot/intf/IAsyncExitCorrelationTemplate";
    private static final String FORKED_INSTANCE_TEMPLATE = "com/fenvetra/ee/agent/appagent/services/bciengine/templates/ForkedInstanceTemplate";
    private static final String ASYNC_EXIT_CORRELATION_TEMPLATE = "com/fenvetra/ee/agent/appagent/services/bciengine/templates/AsyncExitCorrelationTemplate";
    
    private static final String HTTP_REQUEST_WRAPPER = "org.apache.http.client.methods.HttpRequestWrapper";

    /**
     * Set once in the constructor and read by every register method to reach the transformation
     * rule engine.
     */
    private IBCIEngineService bciEngine;

    public HTTPCorrelationRuleApplier(IBCIEngineService bciEngineService) {
        bciEngine = bciEngineService;
    }
    
    @Override
    public void bindInterceptors() {
        // With no injector available this method binds nothing and returns quietly. Rules
        // registered by apply are unaffected by that outcome.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // The eighteen accessors below match, by name, the eighteen interceptor classes that
            // the rules in this class refer to. Adding a rule for a new interceptor class usually
            // means adding its binding here as well.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.tibcoBWServletTransportDriverTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.synapseHttpCorrelationInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.jdkHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpGetInputStreamInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.activityInProcessProducerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.activityInProcessConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientEndInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPAsyncClientConsumerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheAsyncHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpClientDefaultInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.httpClientGetInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP4ClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTP4RequestDirectorDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.apacheHTTPTransactionDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java9HttpClientDecorator());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.java9HttpRequestDecorator());
        }
    }

    @Override
    public void unapply() {
    }

    @Override
    public void apply() {
        applyHTTPCorrelationRules();
    }

    /**
     * Each register method builds its rules independently, and they share only the engine. The
     * call order only sets the order in which rules reach the engine.
     */
    private void applyHTTPCorrelationRules() {
        registerRulesForHttpURLConnection();
        registerRulesForTibcoServletTransportDriver();
        registerForApacheSynapseHttp();
        registerRulesForHttpClientConnection();
        registerRulesForApacheHttpClient();
        registerRuleForApacheAsyncHttpClient();
        registerRuleForJava9Client();

        
    }

    private void registerForApacheSynapseHttp() {
        // Targets only the sendAsyncRequest method of the Synapse NIO sender, matched by exact
        // class name and exact method name.
        MatchClassNameFilter synapseExitFilter  = new MatchClassNameFilter(SYNAPSE_HTTP_CLIENT_CLASS,new StringMatchBoot(StringMatchBootType.EQUALS,SYNAPSE_HTTP_CLIENT_SEND_METHOD));
        
        TransformationRule txCorrelationRuleForSynapse = new TransformationRule(synapseExitFilter,SynapseHttpCorrelationInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRuleForSynapse);        
    }

    private void registerRulesForTibcoServletTransportDriver() {
        // Exact match on both the TIBCO servlet transport driver class name and sendMessage. Every
        // overload named sendMessage in that class therefore matches.
        MatchClassNameFilter txCorrelationFilterForApache = new MatchClassNameFilter(TIBCO_BW_SERVLET_TRANSPORT_DRIVER, new StringMatchBoot(StringMatchBootType.EQUALS, SEND_MESSAGE_NAME));
        TransformationRule txCorrelationRuleForApache = new TransformationRule(txCorrelationFilterForApache, TibcoBWServletTransportDriverTransactionDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRuleForApache);

    }
    
	private void registerRulesForApacheHttpClient() {
		// 4.3+ version.
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
				APACHE_V4_3_HTTP_CLIENT_EXECUTE_METHOD);
		// The interface filter with a name-only matcher covers execute in classes implementing
		// HttpClient, whatever their parameter lists are.
		ClassMethodFilter filter = new MatchInterfaceFilter(APACHE_V4_3_HTTP_CLIENT_INTERFACE, methodNameMatcher);
		TransformationRule rule = new TransformationRule(filter, ApacheHTTP4ClientDecorator.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
		
        // Commons HttpClient method director
        MatchClassNameFilter txCorrelationFilterForApache = new MatchClassNameFilter(APACHE_HTTP_METHOD_DIRECTOR_CLASS_NAME, new StringMatchBoot(StringMatchBootType.EQUALS, EXECUTE_METHOD_NAME));
        // Commons HttpClient 3.x is covered by its method director class, with every method named
        // executeMethod instrumented by ApacheHTTPTransactionDecorator.
        TransformationRule txCorrelationRuleForApache = new TransformationRule(txCorrelationFilterForApache, ApacheHTTPTransactionDecorator.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRuleForApache);
        
        // RequestDirector.execute(HttpHost, HttpRequest, HttpContext)
		MethodInfo executeMethod = new MethodInfo(APACHE_HTTP_CLIENT_EXECUTE_METHOD, APACHE_HTTP_RESPONSE,
				new String[] { APACHE_HTTP_HOST, APACHE_HTTP_REQUEST, APACHE_HTTP_PROTOCOL_HTTP_CONTEXT });
		
		// This match uses the full signature, so on RequestDirector implementations only
		// execute(HttpHost, HttpRequest, HttpContext) returning HttpResponse is instrumented. An
		// execute taking just an HttpRequest, for example, would not match.
		MatchInterfaceFilter txCorrelationFilterForApache4 = new MatchInterfaceFilter(APACHE_HTTP_CLIENT_REQUEST_DIRECTOR, executeMethod);
		TransformationRule txCorrelationRuleForApache4 = new TransformationRule(txCorrelationFilterForApache4, ApacheHTTP4RequestDirectorDecorator.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRuleForApache4);

	}


    private void registerRulesForHttpURLConnection() {
        // First of two rules on HttpURLConnection: writeRequests goes to
        // JDKHTTPTransactionDecorator.
        MatchClassNameFilter txCorrelationFilter = new MatchClassNameFilter(HTTP_URL_CONNECTION_CLASS_NAME, 
                new StringMatchBoot(StringMatchBootType.EQUALS, 
                        WRITE_REQUESTS_METHOD_NAME));

        TransformationRule txCorrelationRule = new TransformationRule(txCorrelationFilter,JDKHTTPTransactionDecorator.class);
        // The exact-name system-exclude override for this class is handed to the engine before the
        // rule itself is registered.
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, HTTP_URL_CONNECTION_CLASS_NAME)));
        bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRule);
        
        // Second rule on the same class, sending getInputStream to a separate interceptor, so the
        // class ends up with one rule per method.
        MatchClassNameFilter txCorrelationFilter1 =
                new MatchClassNameFilter(HTTP_URL_CONNECTION_CLASS_NAME, new StringMatchBoot(StringMatchBootType.EQUALS,GET_INPUTSTREAM_METHOD_NAME));
            TransformationRule txCorrelationRule1 = new TransformationRule(txCorrelationFilter1,HTTPGetInputStreamInterceptor.class);
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, HTTP_URL_CONNECTION_CLASS_NAME)));
            bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRule1);
    }
    
    private void registerRulesForHttpClientConnection() {
        // Three iterations, Post, Put and Delete, register three separate rules with identical
        // interceptors.
        for (String method : HTTP_CLIENT_CONNECTION_METHODS) {
            MatchClassNameFilter filter = new MatchClassNameFilter(HTTP_CLIENT_CONNECTION_CLASS,new StringMatchBoot(StringMatchBootType.EQUALS,method));
            TransformationRule rule = new TransformationRule(filter, HTTPClientDefaultInterceptor.class);
            bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
            
        }  
        // "Get" gets its own rule with HTTPClientGetInterceptor rather than the default
        // interceptor used above.
        MatchClassNameFilter filter = new MatchClassNameFilter(HTTP_CLIENT_CONNECTION_CLASS,new StringMatchBoot(StringMatchBootType.EQUALS,HTTP_CLIENT_CONNECTION_GET_METHOD));
        TransformationRule rule = new TransformationRule(filter, HTTPClientGetInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
    }
        
	private void registerRuleForApacheAsyncHttpClient() {
		// Built from the method name and two parameter types, so only
		// sendRequest(HttpRequestMessage, BlockingQueue) matches. Overloads with other parameter
		// lists are left alone.
		MethodInfo twoArgMethodInfo = new MethodInfo(APACHE_ASYNC_HTTP_CLIENT_SEND_REQUEST_METHOD_NAME,
				new String[] { APACHE_AHC_CODEC_HTTP_REQUEST_MESSAGE, JAVA_UTIL_CONCURRENT_BLOCKING_QUEUE });
		MatchClassNameFilter txCorrelationFilterForAsyncApache = new MatchClassNameFilter(APACHE_ASYNC_HTTP_CLIENT_CLASS_NAME,
				twoArgMethodInfo);
		TransformationRule txCorrelationRuleForAsyncApache = new TransformationRule(txCorrelationFilterForAsyncApache,
				ApacheAsyncHTTPTransactionDecorator.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(txCorrelationRuleForAsyncApache);

		// Async HTTP related instrumentation.
		// Method start interceptor.
		StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS,
				APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
		// First of four rules on DefaultNHttpClientConnection.submitRequest. They are registered
		// here in this order: decorator, consumer, producer, start interceptor.
		ClassMethodFilter filter = new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher);
		TransformationRule rule = new TransformationRule(filter, ApacheHTTPAsyncClientDecorator.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);

		// Request classes get the forked-instance and async exit correlation templates.
		AClassTransformationRule rule1 = new NewImplementationTransformationRule(
				new MatchSuperClassNameFilter(HTTP_REQUEST_BASE),
				new String[] { IFORKED_INSTANCE_TEMPLATE, IASYNC_EXIT_CORRELATION_TEMPLATE },
				new String[] { FORKED_INSTANCE_TEMPLATE, ASYNC_EXIT_CORRELATION_TEMPLATE }, true);
		// This filter names a superclass but gives no method matcher, so it is a class-level rule.
		// It adds the two interfaces to HttpRequestBase subclasses, backed by their templates.
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

		// HttpRequestWrapper is matched by exact class name and gets the same interface and
		// template pairs. Reusing rule1 is harmless because the previous rule was registered
		// already.
		rule1 = new NewImplementationTransformationRule(new MatchClassNameFilter(HTTP_REQUEST_WRAPPER),
				new String[] { IFORKED_INSTANCE_TEMPLATE, IASYNC_EXIT_CORRELATION_TEMPLATE },
				new String[] { FORKED_INSTANCE_TEMPLATE, ASYNC_EXIT_CORRELATION_TEMPLATE }, true);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule1);

		
		// Create a producer worker.
		MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(
				new String[] { "this" }, 1);
		// Activity producer on the constructors of BasicAsyncRequestProducer subclasses. It
		// gathers "this" and passes false as the second flag, as the producer rules here do.
		ClassMethodFilter filter1 = new MatchSuperClassNameFilter(APACHE_V4_1_HTTP_ASYNC_REQUEST_PRODUCER,
				new StringMatchBoot(StringMatchBootType.EQUALS, APACHE_V4_1_HTTP_ASYNC_CLIENT_METHOD));
		TransformationRule rule2 = new TransformationRule(filter1, ActivityInProcessProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule2);

		// Create a consumer worker.
		MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(
				new String[] { "getOriginal" }, 0);
		StringMatchBoot methodNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS,
				APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
		// Activity consumer on submitRequest that gathers "getOriginal". The second flag is true,
		// as in the other consumer rule, while producer rules pass false.
		ClassMethodFilter filter2 = new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher1);
		TransformationRule rule3 = new TransformationRule(filter2, ApacheHTTPAsyncClientConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, true, false, null));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule3);

		// Create a producer worker. 
		MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(
				new String[] { "this" }, 0);
		StringMatchBoot methodNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS,
				APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
		// Another producer on submitRequest. Its gatherer config differs from the constructor
		// producer's only in the integer argument, 0 here against 1 there.
		ClassMethodFilter filter3 = new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher2);
		TransformationRule rule4 = new TransformationRule(filter3, ActivityInProcessProducerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, false, false, null));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule4);

		// Create a consumer worker.
		// The request is read from the http.request attribute of localContext.
		MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createInvokedDataGathererConfig(
				new String[] { "localContext", "getAttribute(http.request)" });
		// Superclass filter with an array of method names, so subclasses of
		// AbstractClientExchangeHandler are matched on any of the three completion callbacks.
		ClassMethodFilter filter4 = new MatchSuperClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_HANDLER_SUPERCLASS,
				APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS);
		TransformationRule rule5 = new TransformationRule(filter4, ActivityInProcessConsumerInterceptor.class,
				CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null));
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule5);

		// Start interceptor on submitting the async request.
		StringMatchBoot methodNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS,
				APACHE_V4_1_HTTP_ASYNC_SUBMIT_REQUEST);
		// Fourth rule on submitRequest, pairing with the end interceptor registered next on the
		// completion callbacks.
		ClassMethodFilter filter5 = new MatchClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_CONNECTION, methodNameMatcher3);
		TransformationRule rule6 = new TransformationRule(filter5, ApacheHTTPAsyncClientStartInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule6);

		// End interceptor when the async request completes, fails or is cancelled.
		ClassMethodFilter filter6 = new MatchSuperClassNameFilter(APACHE_V4_1_HTTP_ASYNC_CLIENT_HANDLER_SUPERCLASS,
				APACHE_V4_1_HTTP_ASYNC_CLIENT_RESPONSE_METHODS);
		// Same filter shape as the consumer rule above: the three callbacks on
		// AbstractClientExchangeHandler subclasses, here handled by the end interceptor.
		TransformationRule rule7 = new TransformationRule(filter6, ApacheHTTPAsyncClientEndInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule7);
	}
	private void registerRuleForJava9Client() {
		String requestClassName = JAVA9_HTTP_MULTI_EXCHANGE_CLASS;
		String clientClassName = JAVA9_HTTP_CLIENT_CLASS;

		// Each MethodInfo gives a name and return type but no parameter types: response returns
		// HttpResponse, while responseAsync and multiResponseAsync return CompletableFuture.
		MethodInfo httpRequestMethods[] = { 
		/* HTTP request methods */
		new MethodInfo(JAVA9_HTTP_MULTI_EXCHANGE_RESPONSE_METHOD, JAVA9_HTTP_RESPONSE_CLASS),
		new MethodInfo(JAVA9_HTTP_MULTI_EXCHANGE_ASYNC_METHOD, JAVA_COMP_FUTURE_CLASS),
		new MethodInfo(JAVA9_HTTP_MULTI_EXCHANGE_MULTI_RESP_ASYNC_METHOD, JAVA_COMP_FUTURE_CLASS) };
		// Arrays.asList gives a fixed-size list backed by the array, which suits a filter that
		// only reads it.
		List<MethodInfo> listOfMethodInfo = Arrays.asList(httpRequestMethods);

		// Instrument the response methods of the multi exchange.
		ClassMethodFilter filter = new MatchClassNameFilter(requestClassName, listOfMethodInfo);
		// An exact class-name filter, so only MultiExchange itself matches, on the three listed
		// methods, and subclasses do not.
		TransformationRule rule = new TransformationRule(filter, Java9HttpRequestDecorator.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
		
		// Interceptor for the client send methods.
		MethodInfo httpClientMethods[] = {
				new MethodInfo(JAVA9_HTTP_CLIENT_SEND_METHOD, JAVA9_HTTP_RESPONSE_CLASS,
						new String[] { JAVA9_HTTP_REQUEST_CLASS, JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS }),
				new MethodInfo(JAVA9_HTTP_CLIENT_SEND_ASYNC_METHOD, JAVA_COMP_FUTURE_CLASS,
						new String[] { JAVA9_HTTP_REQUEST_CLASS, JAVA9_HTTP_CLIENT_BODY_HANDLER_CLASS }),
				new MethodInfo(JAVA9_HTTP_CLIENT_SEND_ASYNC_METHOD, JAVA_COMP_FUTURE_CLASS,
						new String[] { JAVA9_HTTP_REQUEST_CLASS, JAVA9_HTTP_CLIENT_MULTI_PROC_CLASS }) };
		// sendAsync appears twice because MethodInfo includes parameter types. One entry matches
		// the BodyHandler overload and the other the MultiProcessor overload.
		listOfMethodInfo = Arrays.asList(httpClientMethods);
		
		// Superclass filter, so subclasses of the incubator HttpClient are matched on these three
		// signatures. The filter and rule variables are reused only after the MultiExchange rule
		// was registered.
		filter = new MatchSuperClassNameFilter(clientClassName, listOfMethodInfo);
		rule = new TransformationRule(filter, Java9HttpClientDecorator.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
	}

}
