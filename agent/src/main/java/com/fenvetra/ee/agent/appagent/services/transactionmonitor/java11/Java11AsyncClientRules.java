/*
 * Builds the bytecode transformation rules that let the agent follow calls made through the JDK's
 * built-in asynchronous HTTP client, whose internals live under jdk.internal.net.http. The
 * constructor caches an async instrumentation strategy from the injected service component.
 * getRuleSet wraps whatever createClientRules returns under one context name. Each rule pairs a
 * class-and-method filter with an interceptor class. The activity rules chain producer and
 * consumer interceptors across request construction, the exchange, response filtering, redirects
 * and HTTP/2 pushes, so one activity context follows a request through the client's internal
 * hand-offs; two CompletableFuture$UniAccept rules are added only when the strategy asks for
 * constructor instrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Singleton;

 @Singleton
  public class Java11AsyncClientRules implements IRules {
  
    /**
     * Read in createClientRules to decide whether the UniAccept rules are added; it stays null
     * when getServiceComponent returns null.
     */
    private AsyncInstrumentationStrategy asyncInstrumentationStrategy;
  
    public Java11AsyncClientRules() {
        // The component is looked up once, here, and only its strategy is kept; later changes to
        // the injector are not seen by this instance.
        ServiceComponent svcComponent = getServiceComponent();
        if (svcComponent != null) {
            asyncInstrumentationStrategy = svcComponent.asyncInstrStrategyManager();
        }
    }

    /**
     * Supplies the service component; overridable so another component can be provided.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }



    @Override
    public RuleSet getRuleSet() {
        // Nothing is cached: each call builds a new rule set and consults the strategy field
        // again.
        return new RuleSet(RULE_CONTEXT_JAVA11, createClientRules());
    }

    private Set<TransformationRule> createClientRules() {
        // Iteration order of a HashSet has no meaning. Whether two rules built from equal filters
        // collapse into one depends on how TransformationRule defines equality.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Reused by every block below; each block assigns it and adds it to the set before the
        // next block runs.
        TransformationRule rule = null;
        {
            // Exact match on the Exchange class; the MethodInfo limits the hook to the
            // responseAsyncImpl0 overload that takes one HttpConnection.
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
            MethodInfo entryMethod = new MethodInfo("responseAsyncImpl0", new String[] { "jdk.internal.net.http.HttpConnection" });
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            // The next block builds the same filter with the start interceptor, so this one method
            // carries both of these exit interceptors.
            rule = new TransformationRule(clsNameFilter, Java11AsyncClientExitInterceptor.class);
            rules.add(rule);
        }    
        
        {
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
            MethodInfo entryMethod = new MethodInfo("responseAsyncImpl0", new String[] { "jdk.internal.net.http.HttpConnection" });
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, Java11AsyncClientExitStartInterceptor.class);
            rules.add(rule);
        }    
        
        {
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.MultiExchange");
            // The method is given by name only, with no parameter-type list as the MethodInfo
            // filters carry.
            StringMatchBoot entryMethod = new StringMatchBoot(StringMatchBootType.EQUALS, "responseFilters");
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, Java11AsyncClientExitEndInterceptor.class);
            rules.add(rule);
        }  
        
        // Creating an HttpRequestImpl produces an activity context keyed on the new request.
        {
          // The 'this' gatherer on a constructor takes the object being built, so the context key
          // is the new HttpRequestImpl itself.
          MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "this" });
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.HttpRequestImpl");
            // <init> is the JVM name for a constructor; only the form taking an HttpRequest and a
            // ProxySelector is matched.
            MethodInfo entryMethod = new MethodInfo("<init>", new String[] {"java.net.http.HttpRequest", "java.net.ProxySelector"});
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessProducerInterceptor.class, ctxt);
            rules.add(rule);
        }
        
        // Exchange.responseAsyncImpl0 consumes the request's activity and produces it again.
        {
            // The key comes from the invocation's 'request' value, which ties the exchange back to
            // the context produced when the request was constructed.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "request" });
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, true, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
            MethodInfo entryMethod = new MethodInfo("responseAsyncImpl0",new String[] {"jdk.internal.net.http.HttpConnection"});
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class,ctxt);
            rules.add(rule);
        }
        
        
        {
            // Same filter, key and flags as the consumer rule just above, but with the producer
            // interceptor, so the activity taken up from the request is published again from
            // inside responseAsyncImpl0.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "request" });
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, true, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
            MethodInfo entryMethod = new MethodInfo("responseAsyncImpl0",new String[] {"jdk.internal.net.http.HttpConnection"});
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessProducerInterceptor.class,ctxt);
            rules.add(rule);
        }

        {
            // Both boolean flags are false here, unlike the other contexts. The key is the push
            // group's initiating request, which links a server push to the request that led to it.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "initiatingRequest" });
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, false, false, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.PushGroup");
            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "acceptPushRequest");
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodMatch);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class, ctxt);
            rules.add(rule);
        }

        {
            // Consumes on 'currentreq' when response filters run; only the overload taking a
            // Response is matched.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "currentreq" });
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.MultiExchange");
            MethodInfo entryMethod = new MethodInfo("responseFilters", new String[] {"jdk.internal.net.http.Response"});
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class, ctxt);
            rules.add(rule);
        }
        
        // The strategy is dereferenced without a null check, so a component must have been
        // available when the constructor ran. When this returns false, the two UniAccept rules are
        // left out.
        if (asyncInstrumentationStrategy.shouldUseConstructorInstrumentationForAsync()) {
        	// Track async completion: produce in the UniAccept constructor and consume in UniAccept tryFire.
        	{
	            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "this" });
	            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
	            // The nested UniAccept class is named in its binary form with '$', matched
	            // exactly.
	            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "java.util.concurrent.CompletableFuture$UniAccept");
	            // Only the name <init> is given, so the filter names every UniAccept constructor
	            // without a parameter list.
	            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
	            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodMatch);
	            rule= new TransformationRule(clsNameFilter, ActivityInProcessProducerInterceptor.class, ctxt);
	            rules.add(rule);
        	}	
        	
        	{
        		MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "this" });
	            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
	            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "java.util.concurrent.CompletableFuture$UniAccept");
	            // Keyed on the same 'this' as the constructor rule, so the activity produced when
	            // the UniAccept was created is consumed when it fires.
	            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "tryFire");
	            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodMatch);
	            rule= new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class, ctxt);
	            rules.add(rule);
        	}
        }
        
        //Redirect filter for redirect status code
        {
            // Unlike the other rules, this gatherer is built with createReturnDataGathererConfig
            // over 'this', for RedirectFilter.response taking a Response.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createReturnDataGathererConfig(new String[] { "this" });
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, true, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.RedirectFilter");
            MethodInfo methodInfo = new MethodInfo("response",new  String[]{"jdk.internal.net.http.Response"});
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodInfo);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessProducerInterceptor.class, ctxt);
            rules.add(rule);
        }
        
   	
      		{

            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "request" });
            
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, true, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Exchange");
            MethodInfo entryMethod = new MethodInfo("responseAsyncImpl0",new String[] {"jdk.internal.net.http.HttpConnection"});
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, entryMethod);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class, ctxt);
            rules.add(rule);
        }
        

        
                	
        // Http2 Push Interception
   
       
        {

            // Same method as the initiatingRequest consumer above. This producer gathers its key
            // with a position gatherer at index 0 instead of by name.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" }, 0);
            
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.PushGroup");
            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "acceptPushRequest");
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodMatch);
            rule = new TransformationRule(clsNameFilter, ActivityInProcessProducerInterceptor.class, ctxt);
            rules.add(rule);
        }
   
        
        // Completing a pushed stream consumes the push request's activity.
        
        {

            // Keyed on 'pushReq', so normal completion of a pushed stream consumes the activity
            // tied to its push request.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "pushReq" });
            
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Stream$PushedStream");
            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "completeResponse");
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodMatch);
            rule= new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class, ctxt);
            rules.add(rule);
        }
      
        // Exceptional completion of a pushed stream consumes the push request's activity as well.
        
        {

            // Same key and flags as the completeResponse rule, so both the normal and the
            // exceptional path of a pushed stream consume the activity.
            MethodInvocationDataGathererConfig dgConfig = MIDCUtils.createInvokedDataGathererConfig(new String[] { "pushReq" });
            
            CustomActivityContext ctxt = CustomActivityContextHelper.createCustomActivityContext(dgConfig, true, false, null);
            StringMatchBoot classNameStringMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "jdk.internal.net.http.Stream$PushedStream");
            StringMatchBoot methodMatch = new StringMatchBoot(StringMatchBootType.EQUALS, "completeResponseExceptionally");
            MatchClassNameFilter clsNameFilter = new MatchClassNameFilter(classNameStringMatch, methodMatch);
            rule= new TransformationRule(clsNameFilter, ActivityInProcessConsumerInterceptor.class, ctxt);
            rules.add(rule);
        }
      		
        // The code makes 15 add calls when the strategy enables constructor instrumentation and 13
        // otherwise; the set can hold fewer if TransformationRule treats any of them as equal.
        return rules;
    }
 /**
  * Passed as the RuleSet's context name; being a static constant, it is set before getRuleSet can
  * read it, despite sitting after the methods.
  */
 private static final String RULE_CONTEXT_JAVA11 = "Java11 Async Client ruleSetApplier";
}
