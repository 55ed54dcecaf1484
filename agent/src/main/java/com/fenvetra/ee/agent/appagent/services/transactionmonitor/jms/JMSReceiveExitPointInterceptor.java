/*
 * Traces the consumer side of JMS receive calls and plays one of two roles depending on whether a
 * business transaction is already on the thread. With a transaction present, the receive is
 * handled as a tracked exit call through the base class. The exception is when receive correlation
 * applies inside a JMS entry marker, where the running transaction is ended instead. With no
 * transaction present, the method end reads a correlation header from the returned message and
 * begins or continues a transaction named after the vendor and destination. Vendor, destination
 * type and name are resolved by reflection into the JMSCurrentExitCall that the monitor holds as
 * the current exit call, and the snapshot detail, span attributes and span name later read them
 * back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.appdynamics.opentelemetry.api.OtelSpanAttribute;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchTypeHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.GenericJMSHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSProviderResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JMSReceiveExitPointInterceptor extends ATransactionExitPointInterceptor {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSReceiveExitPointInterceptor");
    private static final String NAME = "com.fenvetra.JMSReceiveExitPointInterceptor";
    private static final String DESCRIPTION = "entry.jms.Receive";

    // OOTB Discovery classes
    private static final Set<String> OOTB_JMS_RECEIVE_CLASSES = new HashSet<String>();

    static {
        // Receive calls on these class names always correlate, whatever the monitor's
        // receive-correlation setting says; the set is filled once here and is only read
        // afterwards.
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsMessageConsumer");
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsQueueReceiver");
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsTopicSubscriber");
        OOTB_JMS_RECEIVE_CLASSES.add("com.tibco.tibjms.TibjmsxSessionImp");
    }

    private final TransactionMonitor transactionMonitor;
    private final ITransactionDemarcator delegate;

    /**
     * Both collaborators are fetched once, so a delegate that is null at construction stays null
     * for this instance; the tracking methods check it and return early.
     */
    public JMSReceiveExitPointInterceptor() {
        this.transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        this.delegate = TransactionMonitoringService.getTransactionDelegate();
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin() {
        return true;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(MethodExecutionEnvironment env) {
        // getBackendResolver and addBackendCallDetailsForSnapshot cast the monitor's current exit
        // call to JMSCurrentExitCall, relying on it being the one created here.
        return new JMSCurrentExitCall(this);
    }

    @Override
    public void onMethodBeginTracked(MethodExecutionEnvironment env) {
        IBTContext btContext = transactionMonitor.getBTContext();
        // With a transaction on the thread, this receive either closes the consumer's own
        // transaction or becomes an ordinary exit call.
        if (btContext.getCurrentTransaction() != null) {
            if (delegate == null) {
                logger.debug("Delegate is null! Is the Agent initialized?");
                return;
            }
            // If the thread is inside a JMS entry marker during the receive call, end the current transaction
            if (isReceiveCorrelation(env.getClassName()) && btContext.isInJMSEntryMarker()) {
                if (btContext.getCurrentTransaction().isContinuingTransaction()) {
                    delegate.endContinuingTransactionAndRemoveCurrentThread();
                } else {
                    delegate.endOriginatingTransactionAndRemoveCurrentThread();
                }
            } else {
                super.onMethodBeginTracked(env);
            }
        } else {
            // With no transaction, nothing is tracked for this call; only a request context left
            // on the thread is removed.
            if (btContext != null && (btContext.getCurrentRequestContext() != null)) {
                transactionMonitor.removeRequestContext();
            }
        }
    }

    @Override
    public void onMethodEndTracked(MethodExecutionEnvironment env) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (btContext.getCurrentTransaction() != null) {
            // The receive was tracked as an exit call at method begin, so the base class completes
            // it.
            super.onMethodEndTracked(env);
        } else if (isReceiveCorrelation(env.getClassName()) && btContext.isInJMSEntryMarker()) {
            Object message = env.getReturnValue();
            // A receive that timed out or was given no message returns null, so no transaction is
            // started.
            if (message == null) {
                logger.debug("JMS message is null. Returning.");
                return;
            }
            // Exclusion is checked before the delegate, so an excluded message returns without
            // touching the delegate at all.
            if (isExcluded(env)) {
                logger.trace("BT is excluded from discovery");
                return;
            }
            if (delegate == null) {
                logger.debug("Delegate is null! Is the Agent initialized?");
                return;
            }
            // A header links this receive to the sender's transaction; without one a new
            // originating transaction is started below.
            String txHeader = extractCorelationHeader(message);
            if (txHeader != null) {
                String transactionName = getTransactionName(env);
                // The returned flag records whether an existing transaction was continued, which
                // picks the matching end call below.
                boolean isContinuing =    delegate.beginOrContinueTransactionAndAddCurrentThread(transactionName, null,
                                    txHeader, "JMS");
                // If no longer inside the JMS entry marker, end the transaction that was just begun
                if (!btContext.isInJMSEntryMarker())
                {
                	// If the entry marker was left by the time the begin returned, the new
                	// transaction is closed at once rather than left on the thread.
                	if(isContinuing) {
                		delegate.endContinuingTransactionAndRemoveCurrentThread();
                	}
                	else {
                		delegate.endOriginatingTransactionAndRemoveCurrentThread();
                	}
                }
            } else if (btContext.isInJMSEntryMarker()){
            	// Begin an originating transaction for the message consumer
            	String transactionName = getTransactionName(env);
            	// No correlation header was readable, so the consumer starts its own originating
            	// transaction.
            	delegate.beginOriginatingTransactionAndAddCurrentThread(transactionName, null,
                                "JMS");
            }
        }
    }

    /**
     * Method to allow receiver to correlate BT or not
     *
     * @param className The class which receive method would be invoked
     * @return The flag indicating whether to correlate or not
     */
    private boolean isReceiveCorrelation(String className) {
        // For example "com.tibco.tibjms.TibjmsQueueReceiver" always correlates, while any other
        // consumer class correlates only when the monitor enables receive correlation.
        return OOTB_JMS_RECEIVE_CLASSES.contains(className) || transactionMonitor.isEnableOnReceiveCorrelation();
    }

    /**
     * Get the Transaction Name
     * @param env MethodExecutionEnvironement
     * @return The Transaction Name
     */
    @VisibleForTesting
    protected String getTransactionName(MethodExecutionEnvironment env) {
        // The message is the call's return value, so this is meaningful only at method end. With
        // vendor "V" and destination "orders" the result is "V orders". With only the destination
        // it is "orders", with only the vendor it is "V " with a trailing space, and with neither
        // it is the empty string.
        JavaJMSMessage javaJMSMessage = new JavaJMSMessage();
        javaJMSMessage.initOnSend(env.getReturnValue(), env.getInvokedObject(), env.getMethodName(), logger);
        StringBuilder builder = new StringBuilder();
        if (StringOperations.isNotEmpty(javaJMSMessage.getVendorName())) {
            builder.append(javaJMSMessage.getVendorName()).append(" ");
        }
        JMSDestination destination = javaJMSMessage.getDestination();
        if (destination != null && StringOperations.isNotEmpty(destination.getDestinationName())) {
            builder.append(destination.getDestinationName());
        }
        return builder.toString();
    }

    private String extractCorelationHeader(Object message) {
        try {
            // Any exception while reading the property yields null, which onMethodEndTracked
            // treats as no header and so starts an originating transaction.
            String transactionHeader = JMSMessageReflector.getStringProperty(message, "singularityheader");
            if (logger.isDebugEnabled()) {
                logger.debug("In JMS Receiver continuing tx header read [" + transactionHeader + "]");
            }
            return transactionHeader;
        } catch (Exception e) {
            logger.debug("Error in reading tx header", e);
            return null;
        }
    }

    @Override
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context) {
        // For the HornetQ resource-adapter wrapper, vendor and destination are resolved from its
        // wrapped "consumer" field. If that reflection fails, the wrapper itself is used and the
        // warning is logged unless the exception reports itself as cached.
        Object messageReceiver = env.getInvokedObject();
        if (messageReceiver.getClass().getName().equals("org.hornetq.ra.HornetQRAMessageConsumer")) {
            try {
                messageReceiver = ReflectionUtility.getField(messageReceiver, "consumer");
            } catch (ReflectionException e) {
                if(!e.isCached()) {
                    logger.warn("Error getting HornetQ consumer object", e);
                }
            }
        }
        // Vendor comes from the receiver's class name, and the destination is written into the
        // same exit call that the returned resolver is built over.
        JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) transactionMonitor.getCurrentExitCall();
        jmsCurrentExitCall.setVendorName(JMSProviderResolver.getVendorName(messageReceiver.getClass().getName()));
        initJMSDestination(messageReceiver, jmsCurrentExitCall);
        return new GenericJMSHostResolver(env, jmsCurrentExitCall);
    }

    private void initJMSDestination(Object messageReceiver, JMSCurrentExitCall jmsCurrentExitCall) {
        try {
            if (isJBossMessagingReceiver(messageReceiver)) {
                initJBossMessagingDestination(messageReceiver, jmsCurrentExitCall);
            } else {
                //default value
                MessageDestinationType type = MessageDestinationType.UNKNOWN;
                // This sentinel is compared with equals below to decide whether the fallback
                // lookup runs, and it is the name kept when nothing resolves.
                String name = "Unresolved Destination";
                if (ReflectionUtility.isAssignableFrom("javax.jms.QueueReceiver", messageReceiver)) {
                    type = MessageDestinationType.QUEUE;
                    // The getter chain calls getQueue() and then getQueueName() on its result. A
                    // receiver that is neither a queue receiver nor a topic subscriber keeps
                    // UNKNOWN and the sentinel name.
                    name = (String)ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getQueue", "getQueueName"});
                } else if (ReflectionUtility.isAssignableFrom("javax.jms.TopicSubscriber", messageReceiver)) {
                    type = MessageDestinationType.TOPIC;
                    name =  (String)ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getTopic", "getTopicName"});
                }
                if(name.equals("Unresolved Destination")) {
                    // The fallback reads the type through getDestination() and then
                    // getDestinationTypeAsString(). A non-null result marks the destination
                    // temporary; a type string containing "topic" in any case gives TOPIC, and
                    // anything else gives QUEUE.
                    String typeString =  (String)ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(messageReceiver, new String[]{"getDestination()","getDestinationTypeAsString()"});
                    if (logger.isDebugEnabled()) {
                        logger.debug("unresolved destination type resolved to: " + typeString + " " + name);
                    }
                    if(typeString != null) {
                        jmsCurrentExitCall.setIsTemporaryDestination(true);
                        type = typeString.toLowerCase().contains("topic") ? MessageDestinationType.TOPIC:MessageDestinationType.QUEUE;
                        name = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(messageReceiver, new String[]{"getDestination()","getPhysicalName()"});
                        if (logger.isDebugEnabled()) {
                            logger.debug("unresolved destination resolved to: " + name);
                        }
                        // An empty physical name falls back to the sentinel, so the destination
                        // name is not left empty.
                        if(StringOperations.isEmpty(name)) {
                            name = "Unresolved Destination";
                        }
                    }
                }
                // Type and name are written only after resolution finishes, so an exception leaves
                // them as they were, although the temporary flag may already have been set.
                jmsCurrentExitCall.setType(type);
                jmsCurrentExitCall.setDestinationName(name);
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so destination resolution never breaks the
            // intercepted receive.
            logger.error("Error in resolving destination for receiver class [" + messageReceiver+"]", e);
        }
    }

    private boolean isJBossMessagingReceiver(Object messageReceiver) {
        return "org.jboss.jms.client.JBossMessageConsumer".equals(messageReceiver.getClass().getName());
    }

    private void initJBossMessagingDestination(Object messageReceiver, JMSCurrentExitCall jmsCurrentExitCall) throws ReflectionException {
        // The destination object comes from getDelegate() then getDestination(). isQueue is tested
        // first, isTopic only when that is false, and UNKNOWN remains when both are false.
        Object destination = ReflectionUtility.invokeSimpleGetterRecursive(messageReceiver, new String[]{"getDelegate", "getDestination"});
        Boolean isQueue = (Boolean)ReflectionUtility.invokeMethod(destination, "isQueue");
        MessageDestinationType type = MessageDestinationType.UNKNOWN;
        if (isQueue) {
            type =  MessageDestinationType.QUEUE;
        } else {
            Boolean isTopic =  (Boolean)ReflectionUtility.invokeMethod(destination, "isTopic");
            if (isTopic) {
                type =  MessageDestinationType.TOPIC;
            }
        }
        String name = (String)ReflectionUtility.invokeSimpleGetter(destination, "getName");
        jmsCurrentExitCall.setType(type);
        jmsCurrentExitCall.setDestinationName(name);
    }


    @Override
    protected boolean isTransactionCorrelator() {
        // The receive does not correlate outgoing context, and the two propagation methods below
        // throw if they are called.
        return false;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context) {
        throw new UnsupportedOperationException("Propagation not supported for .receive(...) method");
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext) {
        throw new UnsupportedOperationException("Propagation not supported for .receive(...) method");
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail) {
        // The destination is resolved here only if getBackendResolver has not already filled it.
        // The detail string can therefore be "Unresolved Destination" or a name resolved on either
        // path.
        JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) transactionMonitor.getCurrentExitCall();
        if (jmsCurrentExitCall.getDestinationName() == null) {
            initJMSDestination(env.getInvokedObject(), jmsCurrentExitCall);
        }
        String destinationName = jmsCurrentExitCall.getDestinationName();
        if (logger.isDebugEnabled()) {
            logger.debug(" JMSExitPointInterceptorAdding :: addBackendCallDetailsForSnapshot Setting destination name for snapshot call[" + destinationName + "]");
        }
        exitCallDetail.setDetailString(destinationName);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Have we matched the transaction against any of our exclude rules?
     *
     * @param env method execution environment
     * @return true if matched
     */
    boolean isExcluded(MethodExecutionEnvironment env) {
    	// The message is built from the return value, so exclusion is evaluated against the
    	// received message.
    	JavaJMSMessage javaJMSMessage = new JavaJMSMessage();
    	javaJMSMessage.initOnSend(env.getReturnValue(), env.getInvokedObject(), env.getMethodName(), logger);

    	// Rules come from the JMS entry-point delegate's discovery config and are tried in order;
    	// the first match returns true, and an empty rule list gives false.
    	for (ExcludeRule exclude : TransactionMonitoringService.getEntryPointDelegate("JMS").getTransactionConfig().getDiscoveryConfig().getExcludes()) {
            // Exclude rules
    		if (TransactionMatchTypeHelper.matchRule(((JMSTransactionAcceptor)TransactionMonitoringService.getEntryPointDelegate("JMS").getTransactionAcceptor()).getEntryPointRuleMatcher().matchPayLoad(
    				javaJMSMessage, exclude.getMatchPointRule(), exclude.getName(), true))) {
                logger.debug("Matched Global Exclude" + exclude.getName());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected List<OtelSpanAttribute> provideAppdynamicsSpanAttributes(CurrentExitCall currentExitCall) {
        List<OtelSpanAttribute> attributes = new ArrayList<>();
        JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) currentExitCall;
        // Span attributes use the lowercased vendor name, the lowercased destination type, and the
        // destination label from getJMSDestinationName.
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.system", jmsCurrentExitCall.getVendorName().toLowerCase()));
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination_kind", jmsCurrentExitCall.getType().toString().toLowerCase()));
        attributes.add(otelSdk.createOtelSpanAttribute("messaging.destination", getJMSDestinationName(jmsCurrentExitCall)));
        return attributes;
    }

    @Override
    protected String generateSpanNameFromExitCall(CurrentExitCall currentExitCall) {
        // Any exit call that is not a JMSCurrentExitCall gets an empty span name.
        if ((currentExitCall instanceof JMSCurrentExitCall)) {
            JMSCurrentExitCall jmsCurrentExitCall = (JMSCurrentExitCall) currentExitCall;
            // A destination named "orders" gives the span name "orders recieve"; a temporary topic
            // gives "Temporary topic recieve".
            return new StringBuilder()
                    .append(getJMSDestinationName(jmsCurrentExitCall))
                    .append(" ")
                    .append("recieve").toString();
        }
        return "";
    }

    private String getJMSDestinationName(JMSCurrentExitCall exitCall) {
        String destinationType = exitCall.getType().toString().toLowerCase();
        // Temporary destinations are labelled by type alone, for example QUEUE becomes "Temporary
        // queue", and other destinations use the resolved name.
        return exitCall.getIsTemporaryDestination()?"Temporary " + destinationType: exitCall.getDestinationName();
    }
}
