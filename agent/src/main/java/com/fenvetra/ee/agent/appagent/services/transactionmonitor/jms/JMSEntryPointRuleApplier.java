/*
 * Sets up bytecode rules that put message-listener and completion-listener interceptors on JMS
 * receive callbacks, so that incoming messages can start monitored transactions. Call init before
 * start, because start reads the service properties that init stores. When monitoring is on, start
 * binds the interceptor instances and registers fixed rules for listener interfaces, MDB
 * annotations and Spring listeners. It then adds one rule per class named in the
 * "message-listeners" property. Whether or not monitoring is on, start subscribes to the dynamic
 * rules manager, so class names that arrive later through instrumentationPropertyChanged get their
 * own rule and an immediate retransform of that class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AEntryPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.boot.JMSClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IInstrumentationPropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class takes the raw configuration parameters
 * and converts them into either class filters or class name
 * filters for this detection.
 */
@Singleton
public class JMSEntryPointRuleApplier extends AEntryPointRuleApplier implements MessagingEntryExitClasses, IServicePropertyListener, IInstrumentationPropertyListener {

    /**
     * Logs under a fixed category rather than this class's name. The same logger goes to the
     * BCIRuleApplier built in start, so its messages share the category.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSEntryPointDelegate");
    
    /**
     * Callback method names used to build the MethodInfo matchers below.
     */
    public static final String ON_MESSAGE_METHOD = "onMessage";
    public static final String ON_COMPLETION_METHOD = "onCompletion";
    public static final String ON_EXCEPTION_METHOD = "onException";

    /* Transformation rule applier */
    private IBCIEngineService bciEngine;
    /**
     * Created in start and used only by addNamesFromXML to apply the configured listener classes
     * as one batch.
     */
    private BCIRuleApplier listenerRuleApplier;

    /**
     * Holds the "message-listeners" value that addNamesFromXML parses. servicePropertyChanged
     * writes a new value into this same map before rerunning addNamesFromXML.
     */
    private Map<String, String> serviceProperties;
    /**
     * Volatile because start writes these configs and property-change callbacks may read them on
     * other threads.
     */
    private volatile TransactionMatchPointConfig transactionMatchPointConfig;
    private volatile ServiceEndPointConfiguration serviceEndPointConfig;

    /**
     * Empty injectable constructor; all state is set later by init and start.
     */
    @Inject
    public JMSEntryPointRuleApplier() {
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // Must be set before start runs, because addNamesFromXML reads from this map.
        serviceProperties = serviceConfig.getConfigProperties();
      
        // Subscribes to changes of the "message-listeners" property of
        // "TransactionMonitoringService"; these arrive in servicePropertyChanged.
        configManager.registerConfigPropertyChangeListener(
                "TransactionMonitoringService", "message-listeners", this);

    }

    @Override
    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
            TransactionMatchPointConfig matchPointConfig, ServiceEndPointConfiguration serviceEndPointConfig) {
        this.bciEngine = bciEngine;
        // The rule applier needs the engine, so it can only be built here and not in init.
        this.listenerRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.transactionMatchPointConfig = matchPointConfig;
        this.serviceEndPointConfig = serviceEndPointConfig;
        // Rules are installed when either match-point matching is enabled or transient BT config
        // is enabled. addNamesFromXML then checks only the first of these conditions.
        if (transactionMatchPointConfig.isEnabled() || isTransientBTConfigEnabled()) {
        	logger.info("JMS monitoring is enabled");
        	// Binds the interceptor instances first, then registers the rules that name those
        	// interceptor classes.
        	bindInterceptors();
            addInterceptorForReceive(bciEngine);
            addNamesFromXML();
            new JMSClassIdentifier(snapshotService).addInterceptorForReceive();
        } else {
        	logger.info("JMS monitoring is not enabled");
        }
        // Registered even when monitoring is off. The keys match the dynamic property names set on
        // the interface rules in addInterceptorForReceive, and both are handled in
        // instrumentationPropertyChanged.
        dynamicRulesManager.addListener("dynamic-message-listeners", this);
        dynamicRulesManager.addListener("completion-message-listeners", this); 
        
    } 

    @Override
    public void applyRules() {
    	
    }

    /**
     * Matches MessageListener.onMessage(javax.jms.Message).
     */
    private MethodInfo getMessageListenerMethodInfo() {
        return new MethodInfo(ON_MESSAGE_METHOD, new String[] { "javax.jms.Message" });
    }

    /**
     * Returns a new two-entry list on each call: onCompletion(Message) and onException(Message,
     * Exception), the two CompletionListener callbacks.
     */
    private List<MethodInfo> getCompletionListenerMethodInfo() {
    	List<MethodInfo> methodList = new ArrayList<MethodInfo>();
    	methodList.add(new MethodInfo(ON_COMPLETION_METHOD, new String[] { "javax.jms.Message" }));
    	methodList.add(new MethodInfo(ON_EXCEPTION_METHOD, new String[] { "javax.jms.Message", "java.lang.Exception" }));
        return methodList;
    }

    /**
     * Spring's SessionAwareMessageListener passes the Session as a second argument, so this
     * matcher needs the two-parameter signature.
     */
    private MethodInfo getSessionAwareMessageListenerMethodInfo() {
        return new MethodInfo(ON_MESSAGE_METHOD, new String[] { "javax.jms.Message", "javax.jms.Session" });
    }
     
    /**
     * Add pointcut for message listener configured in agent configuration.
     */
    private void addNamesFromXML() {

        // Runs only when match-point config is enabled. Each comma-separated name becomes a
        // class-name rule on onMessage(Message); for example, "a.B,c.D" yields two rules. An
        // UnableToRetransformException from any step ends the batch and is reported with this
        // method's label.
        if (transactionMatchPointConfig.isEnabled()) {
            try {
                // Opens the batch that finishApplyingNewSet closes once every configured name has
                // been applied.
                listenerRuleApplier.startApplyingNewSet();
            Iterable<String> messageListenerClasses = StringOperations.parseCommaSeparatedString(serviceProperties.get("message-listeners"));
           
            for (String messageListenerClassName : messageListenerClasses) {
                logger.info("Added rule for message listener class Name [" + messageListenerClassName + "]");
                MatchClassNameFilter customMessageListenerFilter = new MatchClassNameFilter(messageListenerClassName, getMessageListenerMethodInfo());
                TransformationRule customMessageListenerRule = new TransformationRule(customMessageListenerFilter, MessageListenerInterceptor.class);
                listenerRuleApplier.applyInterceptor(customMessageListenerRule);
            }
            listenerRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, this.getClass().getSimpleName() + ".addNamesFromXML()");
        }
       }
    }
    
    private void bindInterceptors(){
        // If no injector is available, nothing is bound and the method returns quietly.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if(dagger != null) {
        	FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.messageListenerInterceptor());    
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.completionListenerInterceptor());
        }
    }

    private void addInterceptorForReceive(IBCIEngineService bciEngine) {
        
        // Registers five rules in all. This one matches MessageListener implementors that also
        // pass the JMSClassNameFilter. The completion-listener rule carries a dynamic property
        // name as well, so both can be extended by name at runtime.
        MatchInterfaceFilter messageListenerIntf = new MatchInterfaceFilter("javax.jms.MessageListener", new JMSClassNameFilter(), getMessageListenerMethodInfo());
        TransformationRule messageListenerRule = new TransformationRule(messageListenerIntf, MessageListenerInterceptor.class);
        messageListenerRule.setDynamicProperty("dynamic-message-listeners");
        bciEngine.geTransformationRuleEngine().registerTransformationRule(messageListenerRule);
        
        // Unlike the MessageListener rule, this one has no extra class-name filter; it matches on
        // the interface and the two completion callbacks.
        MatchInterfaceFilter completionListenerIntf = new MatchInterfaceFilter("javax.jms.CompletionListener", getCompletionListenerMethodInfo());
        TransformationRule completionListenerRule = new TransformationRule(completionListenerIntf, CompletionListenerInterceptor.class);
        completionListenerRule.setDynamicProperty("completion-message-listeners");
        bciEngine.geTransformationRuleEngine().registerTransformationRule(completionListenerRule);

        logger.info("Adding MDB Annotation onMessage rule ");
        // Catches message-driven beans by their class annotation, whether or not they declare the
        // MessageListener interface.
        MatchClassAnnotationFilter mdbFilter = new MatchClassAnnotationFilter("javax.ejb.MessageDriven", getMessageListenerMethodInfo());
        TransformationRule mdbRule = new TransformationRule(mdbFilter, MessageListenerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(mdbRule);
        
      
        logger.info("Adding Spring Integration MDB rule ");
        // Matches this one Spring Integration class by its exact name.
        MatchClassNameFilter channelPublisherFilter = new MatchClassNameFilter("org.springframework.integration.jms.ChannelPublishingJmsMessageListener", getMessageListenerMethodInfo());
        TransformationRule channelPublisherRule = new TransformationRule(channelPublisherFilter, MessageListenerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(channelPublisherRule);

        MatchInterfaceFilter sessionAwareListener = new MatchInterfaceFilter("org.springframework.jms.listener.SessionAwareMessageListener", getSessionAwareMessageListenerMethodInfo());
        TransformationRule sessionAwareRule = new TransformationRule(sessionAwareListener, MessageListenerInterceptor.class);
        bciEngine.geTransformationRuleEngine().registerTransformationRule(sessionAwareRule);

    }
    
    
    /**
     * For each class name it registers a class-name rule and then retransforms that single class,
     * so classes already loaded pick up the interceptor. A retransform failure is logged for that
     * name and the loop goes on to the next. A property name that matches neither key does
     * nothing.
     */
    public void instrumentationPropertyChanged(String propertyName, Set<String> messageListenerClassNames) {
    	if(propertyName.equals("dynamic-message-listeners")){
    		for (String messageListenerClassName : messageListenerClassNames) {
                logger.info("Added rule for message listener class Name [" + messageListenerClassName + "]");
                MatchClassNameFilter customMessageListenerFilter = new MatchClassNameFilter(messageListenerClassName, getMessageListenerMethodInfo());
                TransformationRule customMessageListenerRule = new TransformationRule(customMessageListenerFilter, MessageListenerInterceptor.class);
                bciEngine.geTransformationRuleEngine().registerTransformationRule(customMessageListenerRule);

                try {
                    bciEngine.retransformClassNames(new String[]{messageListenerClassName});
                } catch (UnableToRetransformException e) {
                    e.sendError(logger, this.getClass().getSimpleName()+".instrumentationPropertyChanged()");
                } 
    		}
     
    	}
    	
    	// Same steps as above, but the rule matches the two completion-listener callbacks and uses
    	// CompletionListenerInterceptor.
    	if(propertyName.equals("completion-message-listeners")){ 
    		
    		
    	   for (String completionListenerClassName : messageListenerClassNames) {
               logger.info("Added rule for completion listener class Name [" + completionListenerClassName + "]");
               MatchClassNameFilter customMessageListenerFilter = new MatchClassNameFilter(completionListenerClassName, getCompletionListenerMethodInfo());
               TransformationRule customMessageListenerRule = new TransformationRule(customMessageListenerFilter, CompletionListenerInterceptor.class);
               bciEngine.geTransformationRuleEngine().registerTransformationRule(customMessageListenerRule);

               try {
                   bciEngine.retransformClassNames(new String[]{completionListenerClassName});
               } catch (UnableToRetransformException e) {
                   e.sendError(logger, this.getClass().getSimpleName()+".instrumentationPropertyChanged()");
               } 
    		}
    	}
    }
    
    /**
     * Re-applies the configured message listener rules when the "message-listeners" property changes.
     */
    @Override
    public void servicePropertyChanged(final String serviceName, final String propertyName, final String newPropertyValue) {
         // Other property names are only logged.
         logger.info("Property changed [" + propertyName + "], val [" + newPropertyValue + "]");
         if (propertyName.equals("message-listeners")) {
             serviceProperties.put(propertyName, newPropertyValue);
            // During premain, the value is stored but no rules are applied. The stored value is
            // what addNamesFromXML reads the next time it runs.
            if (!AgentProperties.getInstance().isInPreMain()) {
                addNamesFromXML();
            }
         }
    }
}
