/*
 * Instruments Amazon SQS client calls. A static rule set maps the AmazonSQSClient methods
 * sendMessage, both sendMessageBatch overloads and receiveMessage to interceptor classes. A
 * RuleSetApplier, built around the bytecode engine service passed to the constructor, carries out
 * those rules when apply() is called. bind() registers the interceptor instances and the
 * entry-point class with the boot-time registries. The rule set is built once when the class
 * initializes, and every instance shares it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQSRuleApplier
{

    /**
     * Handed to the RuleSetApplier, so its messages about applying these rules are logged under
     * this name.
     */
    private									final static IADLogger						logger				= ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqsSQSRuleApplier");
    /**
     * Built once during class initialization; every SQSRuleApplier applies this same set.
     */
    private final static RuleSet RULES_SET = createAmazonSQSRules();

    /**
     * Fully qualified name of the client class that all four rules match.
     */
    public static final String AMAZON_SQSCLIENT = "com.amazonaws.services.sqs.AmazonSQSClient";

    private static final String SEND_MESSAGE = "sendMessage";
    private static final String SEND_MESSAGE_BATCH = "sendMessageBatch";
    private static final String SEND_MESSAGE_REQUEST = "com.amazonaws.services.sqs.model.SendMessageRequest";
    private static final String SEND_MESSAGE_RESULT = "com.amazonaws.services.sqs.model.SendMessageResult";
    private static final String SEND_MESSAGE_BATCH_REQUEST = "com.amazonaws.services.sqs.model.SendMessageBatchRequest";
    private static final String SEND_MESSAGE_BATCH_RESULT = "com.amazonaws.services.sqs.model.SendMessageBatchResult";
    private static final String RECEIVE_MESSAGE = "receiveMessage";
    private static final String RECEIVE_MESSAGE_RESULT = "com.amazonaws.services.sqs.model.ReceiveMessageResult";
    private static final String RECEIVE_MESSAGE_REQUEST = "com.amazonaws.services.sqs.model.ReceiveMessageRequest";
    /**
     * Combines the shared RULES_SET with the engine service given to this instance.
     */
    private final RuleSetApplier														ruleSetApplier;

    public SQSRuleApplier(IBCIEngineService bciEngineService)
    {
        ruleSetApplier		= new RuleSetApplier(logger, bciEngineService, RULES_SET);
    }

    /**
     * Fetches three interceptors from the Dagger component and binds them as fast interceptor
     * instances. When LifeCycleManager has no injector, those three bindings are skipped, but
     * SQSEntryPointInterceptor is still registered.
     */
    public void bind()
    {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSQSRequestMessageAttributeInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSQSSendMessageBatchExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSQSSendMessageExitInterceptor());
        }

        // The entry-point interceptor is registered as a class, keyed by its fully qualified name,
        // rather than as an instance.
        Class<SQSEntryPointInterceptor> interceptorClass = SQSEntryPointInterceptor.class;
        InterceptorClassRegistryBoot.bindClass(interceptorClass.getName(), interceptorClass);
    }
    
    /**
     * Delegates to RuleSetApplier using the rules built in createAmazonSQSRules.
     */
    public void apply()
    {
        ruleSetApplier.applyRules();
    }

    /**
     * Each rule pairs a MatchClassNameFilter with the interceptor class to weave in. The filter
     * holds the target class name and a MethodInfo made of the method name, return type and
     * parameter type names. The locals are reassigned for each rule, and each MethodInfo is
     * created right after the reassignment, so it captures the current values.
     */
    private static RuleSet createAmazonSQSRules()
    {
        Set<TransformationRule>	rules;
        String methodName;
        String returnType;
        String filterId;
        String[] paramTypes;

        rules				= new HashSet<TransformationRule>();

        /*
         * Send Messages
         */
        methodName = SEND_MESSAGE;
        // sendMessage(SendMessageRequest) returning SendMessageResult is routed to the
        // single-message exit interceptor.
        returnType = SEND_MESSAGE_RESULT;
        paramTypes = new String[] { SEND_MESSAGE_REQUEST };
        MethodInfo sendMessageMethodInfo = new MethodInfo(methodName, returnType, paramTypes);

        filterId = AMAZON_SQSCLIENT;
        MatchClassNameFilter sendMessageClassNameFilter = new MatchClassNameFilter(filterId, sendMessageMethodInfo);
        TransformationRule sendMessageRule = new TransformationRule(sendMessageClassNameFilter, SQSSendMessageExitInterceptor.class);
        rules.add(sendMessageRule);

        /*
         * SendBatchRequest
         */
        methodName = SEND_MESSAGE_BATCH;
        // The first batch overload, sendMessageBatch(SendMessageBatchRequest), goes to the batch
        // exit interceptor.
        returnType = SEND_MESSAGE_BATCH_RESULT;
        paramTypes = new String[] {SEND_MESSAGE_BATCH_REQUEST};
        MethodInfo sendMessageBatchMethodInfo = new MethodInfo(methodName, returnType, paramTypes);

        filterId = AMAZON_SQSCLIENT;
        MatchClassNameFilter sendMessageBatchClassNameFilter = new MatchClassNameFilter(filterId, sendMessageBatchMethodInfo);
        TransformationRule sendMessageBatchRule = new TransformationRule(sendMessageBatchClassNameFilter, SQSSendMessageBatchExitInterceptor.class);
        rules.add(sendMessageBatchRule);

        methodName = SEND_MESSAGE_BATCH;
        returnType = SEND_MESSAGE_BATCH_RESULT;
        // The second batch overload is matched by the erased parameter types java.lang.String and
        // java.util.List, so the List's element type plays no part in matching. It uses the same
        // batch exit interceptor.
        paramTypes = new String[] {String.class.getName(), List.class.getName()};
        MethodInfo sendMessageBatchListMethodInfo = new MethodInfo(methodName, returnType, paramTypes);
        
        filterId = AMAZON_SQSCLIENT;
        MatchClassNameFilter sendMessageBatchListClassNameFilter = new MatchClassNameFilter(filterId, sendMessageBatchListMethodInfo);
        TransformationRule sendMessageBatchListRule = new TransformationRule(sendMessageBatchListClassNameFilter, SQSSendMessageBatchExitInterceptor.class);
        rules.add(sendMessageBatchListRule);

        /*
         * Receive Messages
         */
        methodName = RECEIVE_MESSAGE;
        // The receive side uses SQSRequestMessageAttributeInterceptor rather than an exit
        // interceptor.
        returnType = RECEIVE_MESSAGE_RESULT;
        paramTypes = new String[] { RECEIVE_MESSAGE_REQUEST };
        MethodInfo receiveMessageMethodInfo = new MethodInfo(methodName, returnType, paramTypes);

        filterId = AMAZON_SQSCLIENT;
        MatchClassNameFilter receiveMessageClassNameFilter = new MatchClassNameFilter(filterId, receiveMessageMethodInfo);
        TransformationRule receiveMessageRule = new TransformationRule(receiveMessageClassNameFilter, SQSRequestMessageAttributeInterceptor.class);
        rules.add(receiveMessageRule);

        // All four rules are collected under the single name "Amazon SQS Rules".
        return new RuleSet("Amazon SQS Rules", rules);
    }
}
