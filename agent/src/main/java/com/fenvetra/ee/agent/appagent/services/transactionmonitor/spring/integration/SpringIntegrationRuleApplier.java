/*
 * Installs bytecode rules that attach interceptors to Spring Integration classes. The rules cover
 * handleMessage on message handlers and polling endpoint subclasses, receive on pollable channels,
 * send on message channels other than DirectChannel and NullChannel, and class/method marker pairs
 * read from a property. The constructor builds two BCIRuleApplier instances over the same engine
 * service and binds interceptor instances when an injector exists. applyRules wraps the fixed
 * rules in one start/finish set on the first applier, and the marker rules get their own set on
 * the second. getOOTBEntryPointDef lazily builds the definition that
 * SpringIntegrationTransactionAcceptor attaches to every resolved transaction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.IRuntimeClassInfoHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ALLBasicClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ImplementsSpecifiedInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ImplementsInterfaceDirectlyRuntimeFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.string.StringOperations;

public class SpringIntegrationRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationRuleApplier");

    /**
     * The method names below are matched with EQUALS, so each must be the exact method name, with
     * no pattern or prefix.
     */
    static final String HANDLE_MESSAGE = "handleMessage";
    static final String SEND_MESSAGE = "send";
    static final String RECEIVE = "receive";
    /**
     * Holds every fixed rule from applyRules as one set, opened by startApplyingNewSet and closed
     * by finishApplyingNewSet.
     */
    private final BCIRuleApplier ruleApplier;
    /**
     * Holds only the marker rules. Because it has its own start/finish set,
     * applyReceiveMarkerRules can rebuild these rules without touching the set built by
     * ruleApplier.
     */
    private final BCIRuleApplier markerClassMethodRuleApplier;

    /**
     * Dynamic! Comma separated list of className/methodName marker pairs.
     */
    public static volatile String springIntegrationReceiveMarkerClasses;

    /**
     * Each Spring type is listed under two fully qualified names, one in
     * org.springframework.integration and a _V4 one in org.springframework.messaging. applyRules
     * registers a rule for each name, so classes under either name are matched.
     */
    static final String MESSAGE_CHANNEL_INTERFACE = "org.springframework.integration.MessageChannel";
    static final String MESSAGE_CHANNEL_INTERFACE_V4 = "org.springframework.messaging.MessageChannel";
    static final String MESSAGE_HANDLER_INTERFACE = "org.springframework.integration.core.MessageHandler";
    static final String MESSAGE_HANDLER_INTERFACE_V4 = "org.springframework.messaging.MessageHandler";
    static final String ABSTRACT_POLLING_ENDPOINT = "org.springframework.integration.endpoint.AbstractPollingEndpoint";
    static final String POLLABLE_CHANNEL_INTERFACE = "org.springframework.integration.core.PollableChannel";
    static final String POLLABLE_CHANNEL_INTERFACE_V4 = "org.springframework.messaging.PollableChannel";

    /**
     * Filled lazily by getOOTBEntryPointDef; volatile so that once a thread stores the definition,
     * other threads see it.
     */
    private static volatile CustomMatchPointDefinition OOTBEntryPointDef = null;

    /**
     * These use slash-separated internal names because the filters compare them directly with
     * getClassName results; a dotted name would never be equal.
     */
    private static final String DIRECT_CHANNEL = "org/springframework/integration/channel/DirectChannel";
    private static final String NULL_CHANNEL = "org/springframework/integration/channel/NullChannel";

    /**
     * Both appliers share bciEngineService. bindInterceptors runs last, after the appliers exist.
     */
    public SpringIntegrationRuleApplier(IBCIEngineService bciEngineService) {
        this.ruleApplier = new BCIRuleApplier(logger, bciEngineService);
        this.markerClassMethodRuleApplier = new BCIRuleApplier(logger, bciEngineService);
        bindInterceptors();
    }

    /**
     * Binds only the handler-entry and receive-entry interceptor instances, and only when
     * LifeCycleManager has an injector; with a null injector, nothing is bound here.
     */
    private void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSpringIntegrationMessageHandlerEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSpringIntegrationReceiveEntryInterceptor());
        }
    }

    /**
     * Rules are applied in a fixed order. If any applyInterceptor throws
     * UnableToRetransformException, the rest of the block is skipped, including
     * finishApplyingNewSet.
     */
    public void applyRules() {

        try {
            logger.info("Applying Spring Integration Rules");
            ruleApplier.startApplyingNewSet();

            
            MatchInterfaceFilter filter = new MatchInterfaceFilter(MESSAGE_HANDLER_INTERFACE, new StringMatchBoot(StringMatchBootType.EQUALS, HANDLE_MESSAGE));
            TransformationRule rule = new TransformationRule(filter, SpringIntegrationMessageHandlerEntryInterceptor.class);
            ruleApplier.applyInterceptor(rule);
            
            MatchInterfaceFilter filter1 = new MatchInterfaceFilter(MESSAGE_HANDLER_INTERFACE_V4, new StringMatchBoot(StringMatchBootType.EQUALS, HANDLE_MESSAGE));
            TransformationRule rule1 = new TransformationRule(filter1, SpringIntegrationMessageHandlerEntryInterceptor.class);
            ruleApplier.applyInterceptor(rule1);
            
            
            // Matches the handleMessage method in subclasses of AbstractPollingEndpoint, which a
            // class does not reach through the MessageHandler interfaces.
            MatchSuperClassNameFilter filter2 = new MatchSuperClassNameFilter(ABSTRACT_POLLING_ENDPOINT, new StringMatchBoot(StringMatchBootType.EQUALS, HANDLE_MESSAGE));
            TransformationRule rule2 = new TransformationRule(filter2, SpringIntegrationMessageHandlerEntryInterceptor.class);
            ruleApplier.applyInterceptor(rule2);
            
            // Uses the current value of the static property. Any failure is caught and logged
            // inside applyReceiveMarkerRules, so it never stops the rules that follow.
            applyReceiveMarkerRules(springIntegrationReceiveMarkerClasses);  //marker classes rules            
         
            MatchInterfaceFilter filter3 = new MatchInterfaceFilter(POLLABLE_CHANNEL_INTERFACE, new StringMatchBoot(StringMatchBootType.EQUALS, RECEIVE));
            TransformationRule rule3 = new TransformationRule(filter3, SpringIntegrationReceiveEntryInterceptor.class);
            ruleApplier.applyInterceptor(rule3);
            
            MatchInterfaceFilter filter4 = new MatchInterfaceFilter(POLLABLE_CHANNEL_INTERFACE_V4, new StringMatchBoot(StringMatchBootType.EQUALS, RECEIVE));
            TransformationRule rule4 = new TransformationRule(filter4, SpringIntegrationReceiveEntryInterceptor.class);
            ruleApplier.applyInterceptor(rule4);


            //send() on message channels other than DirectChannel and NullChannel
            MatchInterfaceFilter filter5 = new MatchInterfaceFilter(MESSAGE_CHANNEL_INTERFACE, new MessageChannelBasicClassFilter(),new StringMatchBoot(StringMatchBootType.EQUALS, SEND_MESSAGE));
            // The send rule narrows its match in three stages, by basic class info, by bytecode
            // and by runtime class. The basic and bytecode stages drop DirectChannel and
            // NullChannel, and the runtime stage drops only DirectChannel.
            filter5.setByteCodeClassFilter(new MessageChannelByteCodeFilter(MESSAGE_CHANNEL_INTERFACE));           
            filter5.setRuntimeClassFilter(new MessageChannelRuntimeClassFilter(new StringMatchBoot(StringMatchBootType.EQUALS,MESSAGE_CHANNEL_INTERFACE)));            
            TransformationRule rule5 = new TransformationRule(filter5, SpringIntegrationMessageChannelExitInterceptor.class);
            ruleApplier.applyInterceptor(rule5);
            
                   
            MatchInterfaceFilter filter6 = new MatchInterfaceFilter(MESSAGE_CHANNEL_INTERFACE_V4, new MessageChannelBasicClassFilter(),new StringMatchBoot(StringMatchBootType.EQUALS, SEND_MESSAGE));
            filter6.setByteCodeClassFilter(new MessageChannelByteCodeFilter(MESSAGE_CHANNEL_INTERFACE_V4));           
            filter6.setRuntimeClassFilter(new MessageChannelRuntimeClassFilter(new StringMatchBoot(StringMatchBootType.EQUALS, MESSAGE_CHANNEL_INTERFACE_V4)));            
            TransformationRule rule6 = new TransformationRule(filter6, SpringIntegrationMessageChannelExitInterceptor.class);
            ruleApplier.applyInterceptor(rule6);

            // Reached only when every rule above was applied without an exception.
            ruleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException e) {

            logger.error("Error applying spring integration rules - " , e);   
            // Reports the failure through the exception itself and tags it with the failing method
            // name.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");

        }

    }

    /**
     * Describes an enabled POJO rule for classes implementing the legacy MessageHandler interface,
     * with method handleMessage and the fixed transaction name MessageHandler.handleMessage. It is
     * built once and then returned from the static field.
     */
    static CustomMatchPointDefinition getOOTBEntryPointDef() {
        if (null == OOTBEntryPointDef) {
            POJOMatchRule matchRule = new POJOMatchRule();
            matchRule.setEnabled(true);
            matchRule.setMatchClassType(POJOMatchType.IMPLEMENTS_INTERFACE);
            matchRule.setDisplayName("SpringIntegrationOOTBEntry");
            matchRule.setClassMatch(new StringMatch(StringMatchType.EQUALS, MESSAGE_HANDLER_INTERFACE));
            matchRule.setMethodMatch(new StringMatch[] { new StringMatch(StringMatchType.EQUALS, HANDLE_MESSAGE) });

            CustomMatchPointDefinition def = new CustomMatchPointDefinition();
            def.setEntryPointTypeString("POJO");
            def.setAgentType(AgentType.APP_AGENT);
            def.setBusinessTransactionName("MessageHandler.handleMessage");
            def.setMatchPointRule(matchRule);
            def.setLocalToAgent();
            OOTBEntryPointDef = def;
        }
        return OOTBEntryPointDef;
    }

    /**
     * Opens and finishes a set even when the value is null or empty, so such a value leaves a
     * marker set with no rules. All exceptions are logged here and never reach the caller.
     */
    public void applyReceiveMarkerRules(String newPropertyValue) {
        try {
            logger.info("spring-integration-receive-marker-classes = " + newPropertyValue);
            logger.info("Apply Spring Integration Receive Enclosing Marker Rules");
            markerClassMethodRuleApplier.startApplyingNewSet();
            if (StringOperations.isNotEmpty(newPropertyValue)) {
                // For example, "a.B/poll,c.D/take" becomes two entries, and each one is split into
                // a class and a method below.
                String[] classMethodNames = StringOperations.parseCommaSeparatedStringToArray(newPropertyValue);
                applyReceiveMarkerRulesInternal(classMethodNames);
            }
            markerClassMethodRuleApplier.finishApplyingNewSet();
        } catch (Exception e) {
            logger.error("Error applying spring integration receive() marker rules - " , e);
        }

    }

    /**
     * Splits each entry on "/": "com.example.Poller/poll" gives class com.example.Poller and an
     * exact method match on poll. An entry with no slash, or with a trailing slash such as "Foo/",
     * produces fewer than two parts and is skipped. Any parts after the second are ignored.
     */
    private void applyReceiveMarkerRulesInternal(String[] classMethodNames) {
        if (null != classMethodNames && classMethodNames.length > 0) {
            for (String classMethodName : classMethodNames) {
                String[] classMethodNameTuple = classMethodName.split("/");
                if (classMethodNameTuple.length > 1) {
                    String className = classMethodNameTuple[0];
                    String matchPattern = classMethodNameTuple[1];
                    MatchClassNameFilter matchClassNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, matchPattern));
                    TransformationRule rule = new TransformationRule(matchClassNameFilter, SpringIntegrationReceiveEntryEnclosingMarkerInterceptor.class);
                    markerClassMethodRuleApplier.applyInterceptor(rule);
                    logger.info(">>>>Applying rule : " + rule);
                }
            }
        }
    }
    
    /**
     * Rejects DirectChannel and NullChannel by internal name and passes every other class to
     * ALLBasicClassFilter.
     */
    private class MessageChannelBasicClassFilter extends ALLBasicClassFilter {


        @Override
        public boolean matchClass(BasicClassInfo basicClassInfo) {

            final String className = basicClassInfo.getClassName();

            // if its not DirectChannel and NullChannel match class            
             if(!className.equals(DIRECT_CHANNEL) && !className.equals(NULL_CHANNEL)){
                 return super.matchClass(basicClassInfo);
             }

            return false;
        }


        /**
         * Every instance hashes to the same value as every other, which matches equals below.
         */
        @Override
        public int hashCode() {
            return MessageChannelBasicClassFilter.class.hashCode();
        }


        /**
         * Any two instances are equal, because equality depends only on type.
         */
        @Override
        public boolean equals(Object obj) {

            if (obj instanceof MessageChannelBasicClassFilter) {
                return true;
            }

            return false;
        }
    }
    
    /**
     * Rejects the same two channels at the bytecode stage and otherwise checks that the class
     * implements the interface given to the constructor.
     */
    private class MessageChannelByteCodeFilter extends ImplementsSpecifiedInterfaceFilter {

        MessageChannelByteCodeFilter(String interfaceName) {
            super(interfaceName);
        }

        @Override
        public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo bytecodeClassInfo) {

            final String className = basicClassInfo.getClassName();

            // if its not DirectChannel and NullChannel match class
             if(!className.equals(DIRECT_CHANNEL) && !className.equals(NULL_CHANNEL)){
                 return super.matchClass(basicClassInfo, runtimeClassInfo, bytecodeClassInfo);
             }
             return false;

        }


        @Override
        public int hashCode() {
            return MessageChannelByteCodeFilter.class.hashCode();
        }


        /**
         * Equality depends only on type, so two instances built with different interface names
         * still compare equal.
         */
        @Override
        public boolean equals(Object obj) {

            if (obj instanceof MessageChannelByteCodeFilter) {
                return true;
            }

            return false;
        }
    }
    
    
    /**
     * Runtime stage of the send rule. It excludes only DirectChannel, so at this stage NullChannel
     * falls through to the direct-implementation check.
     */
    private class MessageChannelRuntimeClassFilter extends ImplementsInterfaceDirectlyRuntimeFilter {

        MessageChannelRuntimeClassFilter(StringMatchBoot interfaceName) {
            super(interfaceName);
        }

        @Override
        public boolean matchClass(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClass) {
            // if its not DirectChannel match class
             if(!runtimeClass.getHelper().getClassName().equals(DIRECT_CHANNEL)){ 
                 return super.matchClass(basicClassInfo, runtimeClass);
             }

            return false;

        }

        /**
         * Loads each type that matchClass refers to by name, so these types are already loaded
         * before matchClass is first called.
         */
        public void preLoadReferencedClasses() throws ClassNotFoundException {
            Class.forName(BasicClassInfo.class.getName());
            Class.forName(RuntimeClassInfo.class.getName());
            Class.forName(StringMatchBoot.class.getName());
            Class.forName(IRuntimeClassInfoHelper.class.getName());
        }

        @Override
        public int hashCode() {
            return MessageChannelRuntimeClassFilter.class.hashCode();
        }

        /**
         * Unlike the other two filters, a same-type object is then passed to super.equals, which
         * can tell instances apart. hashCode stays per class, so objects that are equal still
         * share a hash.
         */
        @Override
        public boolean equals(Object obj) {

            if (obj instanceof MessageChannelRuntimeClassFilter) {
                return super.equals(obj);
            }

            return false;
        }
    }
    
}
