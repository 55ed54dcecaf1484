/*
 * Handles messages received through Spring AMQP, where the intercepted method takes one or two
 * parameters and the first is the message object. checkForContinuingTransaction walks from the
 * message through getMessageProperties and getHeaders by reflection. When propagation is enabled,
 * it restores a trace context from traceparent and tracestate, and it passes the singularityheader
 * value to processContinuingTransaction. Naming uses the received routing key, with "UNKNOWN" as
 * the fallback. For discovery exclusion, the properties and body are copied into a
 * SpringAmqpMessage, which the inherited isExcludedFromDiscovery then checks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AJMSTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.SpringAmqpMessageMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.SpringAmqpMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

import java.util.Map;

public class SpringAmqpTxnAcceptor extends AJMSTransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.SpringAmqpTxnAcceptor");
    /**
     * Returned whenever a name cannot be read, so all such messages share one name.
     */
    private static final String UNKNOWN = "UNKNOWN";

    private final IMatchPointRuleMatcher matchPointRuleMatcher = new SpringAmqpMessageMatcher();
    private final TraceContextConfiguration traceContextConfiguration;

    public SpringAmqpTxnAcceptor(ITransactionMonitor monitor, TraceContextConfiguration traceContextConfiguration) {
        super(monitor);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    /**
     * Returns the SpringAmqpMessageMatcher created with the acceptor, and the same instance serves
     * every call.
     */
    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return matchPointRuleMatcher;
    }

    protected boolean checkForContinuingTransaction(IMatchPointPayload pl, IBTContext btContext, OtelParams otelParams) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload) pl;
        Object[] params = payload.getMethodEnv().getParamValues();
        // correctNumberOfParams guarantees at least one element, so params[0] below is in range.
        if (!correctNumberOfParams(params)) {
            return false;
        }

        Object message = params[0];
        if (message == null) {
            return false;
        }

        try {
            // Each link of message, properties and headers may be null, and any null ends the
            // check with false, so no continuation is processed.
            Object props = ReflectionUtility.invokeSimpleGetter(message, "getMessageProperties");
            if (props == null) {
                return false;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> headers = (Map<String, Object>) ReflectionUtility.invokeSimpleGetter(props, "getHeaders");
            if (headers == null) {
                return false;
            }

            // Set only when propagation is enabled and traceparent is a String; tracestate is
            // passed as read and may be null.
            TraceContext traceContext = null;
            if (traceContextConfiguration.isPropagationEnabled()) {
                Object headerObj = headers.get("traceparent");
                if (headerObj instanceof String) {
                    String traceparentHeader = (String) headerObj;
                    headerObj = headers.get("tracestate");
                    logger.debugParams("Trace context traceparent read {}, tracestate read {} from Spring AMQP message",
                            new Object[]{traceparentHeader, headerObj});
                    traceContext = new TraceContext(traceparentHeader, (String) headerObj);
                    // Stored on btContext before the correlation check, so it remains even when
                    // singularityheader is missing and false is returned.
                    btContext.setTraceContext(traceContext);
                }
            }

            Object headerObj = headers.get("singularityheader");
            if (headerObj == null) {
                return false;
            }

            // Any non-null header value is accepted and turned into text with toString.
            String correlationHeader = headerObj.toString();
            logger.debugParams("Read co-relation header [{}] from incoming SpringAMQP message",
                    new Object[]{correlationHeader});

            return processContinuingTransaction(correlationHeader, traceContext);
        } catch (ReflectionException e) {
            // Cached reflection failures skip the error log, but every failure still yields false.
            if(!e.isCached()) {
                logger.error("Error reading co-relation header from incoming SpringAMQP message", e);
            }
            return false;
        }
    }

    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload pl, IConfigHolder configHolder) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload) pl;
        Object[] params = payload.getMethodEnv().getParamValues();
        // A name needs the message, its properties and a non-null received routing key. For
        // example, a received routing key of "invoice.paid" names the transaction "invoice.paid",
        // while a missing piece or a reflection failure gives UNKNOWN.
        if (correctNumberOfParams(params)) {
            Object message = params[0];
            if (message != null) {
                try {
                    Object props = ReflectionUtility.invokeSimpleGetter(message, "getMessageProperties");
                    if (props == null) {
                        return UNKNOWN;
                    }

                    Object routingKey = ReflectionUtility.invokeSimpleGetter(props, "getReceivedRoutingKey");
                    if (routingKey == null) {
                        return UNKNOWN;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Read routing key [" + routingKey + "] as name from incoming SpringAMQP message");
                    }
                    return routingKey.toString();
                } catch (ReflectionException e) {
                    logger.error("Error reading routing key from incoming SpringAMQP message", e);
                    return UNKNOWN;
                }
            }
        }

        return UNKNOWN;
    }

    /**
     * Builds a SpringAmqpMessage from the received exchange, consumer queue, routing key,
     * correlation id, body text and the message type derived from the content type, then lets the
     * inherited check decide. It returns false, so nothing is excluded, when the parameters do not
     * fit, the message is null or reflection fails.
     */
    @Override
    protected boolean isExcludedFromDiscovery(IMatchPointPayload matchPointPayload,
                                              TransactionMatchPointConfig matchPointConfig) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload)matchPointPayload;
        Object[] params = payload.getMethodEnv().getParamValues();
        if (correctNumberOfParams(params)) {
            Object message = params[0];
            if (message != null) {
                try {
                    Object props = ReflectionUtility.invokeSimpleGetter(message, "getMessageProperties");

                    // props may be null here; each helper then returns null, so the message is
                    // still built, with null fields, instead of the method returning early.
                    String receivedExchange = getReceivedExchange(props);
                    String consumerQueue = getConsumerQueue(props);
                    String receivedRoutingKey = getReceivedRoutingKey(props);
                    String correlationId = getCorrelationId(props);
                    // The body is read from the message itself, not from its properties.
                    Object body = ReflectionUtility.invokeSimpleGetter(message, "getBody");
                    String content = getContent(body);
                    String contentType = getContentType(props);

                    SpringAmqpMessage springAMQPMessage = new SpringAmqpMessage(receivedExchange, consumerQueue,
                            receivedRoutingKey, correlationId, content, parseMessageType(contentType));

                    return super.isExcludedFromDiscovery(springAMQPMessage, matchPointConfig);
                } catch (ReflectionException e) {
                    logger.error("Error reading routing key from incoming SpringAMQP message", e);
                }
            }
        }
        return false;
    }

    /**
     * The discovery config, the delegate and the early-exclusion flag are ignored; naming goes
     * through the protected overload with a null config holder, which that overload never reads.
     */
    @Override
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload,
                                                    DiscoveryNamingConfig discoveryConfig,
                                                    IEntryPointDelegate entryPointDelegate,
                                                    boolean btExcludeEarly) {
        return getNameFromConfiguredNamingScheme(matchPointPayload, (IConfigHolder)null);
    }

    /**
     * Maps a content type to a MessageType by substring: null or empty gives null, anything
     * containing "text" gives TEXT, and everything else gives OBJECT. For example, "text/plain"
     * gives TEXT while "application/json" gives OBJECT.
     */
    private MessageType parseMessageType(String type) {
        if(type == null) {
            return null;
        }

        if(type.isEmpty()) {
            return null;
        }

        if(type.contains("text")) {
            return MessageType.TEXT;
        }

        return MessageType.OBJECT;
    }

    /**
     * The property getters below share one pattern: null properties or a null value give null;
     * otherwise they return the value's toString and write a debug log of what was read.
     */
    private String getCorrelationId(Object props) throws ReflectionException{
        if (props != null) {
            Object correlationId = ReflectionUtility.invokeSimpleGetter(props, "getCorrelationId");
            if (correlationId != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read correlation id [" + correlationId + "] from incoming SpringAMQP message");
                }
                return correlationId.toString();
            }
        }

        return null;
    }

    private String getReceivedExchange(Object props) throws ReflectionException {
        if (props != null) {
            Object receivedExchange = ReflectionUtility.invokeSimpleGetter(props, "getReceivedExchange");
            if (receivedExchange != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read received exchange [" + receivedExchange + "] from incoming SpringAMQP message");
                }
                return receivedExchange.toString();
            }
        }

        return null;
    }

    private String getConsumerQueue(Object props) throws ReflectionException {
        if (props != null) {
            Object consumerQueue = ReflectionUtility.invokeSimpleGetter(props, "getConsumerQueue");
            if (consumerQueue != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read consumer queue [" + consumerQueue + "] from incoming SpringAMQP message");
                }
                return consumerQueue.toString();
            }
        }

        return null;
    }

    private String getReceivedRoutingKey(Object props) throws ReflectionException {
        if (props != null) {
            Object routingKey = ReflectionUtility.invokeSimpleGetter(props, "getReceivedRoutingKey");
            if (routingKey != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read routing key [" + routingKey + "] from incoming SpringAMQP message");
                }
                return routingKey.toString();
            }
        }

        return null;
    }

    /**
     * Returns an empty string for a missing or non-byte-array body; the bytes are decoded with the
     * platform default charset, because no charset is given to the String constructor.
     */
    private String getContent(Object body) throws ReflectionException{
        if (body == null) {
            return "";
        }

        if (!(body instanceof byte[])) {
            return "";
        }

        return new String((byte[])body);
    }

    /**
     * The raw content type text feeds parseMessageType.
     */
    private String getContentType(Object props) throws ReflectionException{
        if (props != null) {
            Object contentType = ReflectionUtility.invokeSimpleGetter(props, "getContentType");
            if (contentType != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Read content type [" + contentType + "] from incoming SpringAMQP message");
                }
                return contentType.toString();
            }
        }

        return null;
    }

    /**
     * Accepts only one- or two-element parameter arrays. A null array or any other length,
     * including zero, fails, and every caller treats that as nothing to read.
     */
    private boolean correctNumberOfParams(Object[] params) {
        if(params == null) {
            return false;
        }

        return params.length == 1 || params.length == 2;
    }
}
