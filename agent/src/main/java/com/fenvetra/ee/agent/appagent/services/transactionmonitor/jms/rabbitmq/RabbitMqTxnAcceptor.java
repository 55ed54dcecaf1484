/*
 * Handles incoming RabbitMQ deliveries seen by an intercepted method with four parameters, using
 * the second as the envelope and the third as the message properties.
 * checkForContinuingTransaction reads the header map from the properties by reflection. It can
 * restore a W3C trace context from traceparent and tracestate into the business transaction
 * context, and it passes the singularityheader value on to processContinuingTransaction. The
 * naming methods use the envelope's routing key as the transaction name and fall back to
 * "UNKNOWN". Entry point rules are matched with a POJORuntimeMatcher held for the life of the
 * acceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OtelParams;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.AJMSTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;

import java.util.Map;

public class RabbitMqTxnAcceptor extends AJMSTransactionAcceptor {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.jms.RabbitMqTxnAcceptor");

    private final IMatchPointRuleMatcher matchPointRuleMatcher = new POJORuntimeMatcher();
    /**
     * Decides whether checkForContinuingTransaction reads traceparent and tracestate at all.
     */
    private final TraceContextConfiguration traceContextConfiguration;

    public RabbitMqTxnAcceptor(ITransactionMonitor monitor, TraceContextConfiguration traceContextConfiguration) {
        super(monitor);
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return matchPointRuleMatcher;
    }

    protected boolean checkForContinuingTransaction(IMatchPointPayload pl, IBTContext btContext, OtelParams otelParams) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload) pl;
        Object[] params = payload.getMethodEnv().getParamValues();
        // Any other parameter count means the intercepted method is not the expected four-argument
        // form, so no continuation is attempted; the read of index 2 below relies on this check.
        if (params.length != 4) {
            return false;
        }

        Object props = params[2];
        if (props == null) {
            return false;
        }

        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> headers = (Map<String, Object>) ReflectionUtility.invokeSimpleGetter(props, "getHeaders");
            if (headers == null) {
                return false;
            }

            // Stays null when propagation is off or when traceparent is absent or not a String,
            // and processContinuingTransaction then receives null.
            TraceContext traceContext = null;
            if (traceContextConfiguration.isPropagationEnabled()) {
                Object headerObj = headers.get("traceparent");
                if (headerObj instanceof String) {
                    String traceparentHeader = (String) headerObj;
                    headerObj = headers.get("tracestate");
                    logger.debugParams("Trace context traceparent read {}, tracestate read {} from RabbitMQ message",
                            new Object[]{traceparentHeader, headerObj});
                    // The trace context is stored on btContext before the singularityheader check,
                    // so it is kept even when the method later returns false for a missing
                    // correlation header.
                    traceContext = new TraceContext(traceparentHeader, (String) headerObj);
                    btContext.setTraceContext(traceContext);
                }
            }

            Object headerObj = headers.get("singularityheader");
            if (headerObj == null) {
                return false;
            }

            // Any non-null header value is accepted and turned into text with toString.
            String correlationHeader = headerObj.toString();
            logger.debugParams("Read co-relation header [{}] from incoming RabbitMQ message",
                    new Object[]{correlationHeader});

            return processContinuingTransaction(correlationHeader, traceContext);
        } catch (ReflectionException e) {
            // Cached reflection failures are not logged again, but both kinds of failure still end
            // the check with false.
            if(!e.isCached()) {
                logger.error("Error reading co-relation header from incoming RabbitMQ message", e);
            }
            return false;
        }
    }

    protected String getNameFromConfiguredNamingScheme(IMatchPointPayload pl, IConfigHolder configHolder) {
        BasicMatchPointPayload payload = (BasicMatchPointPayload) pl;
        Object[] params = payload.getMethodEnv().getParamValues();
        // Uses the same four-parameter shape as checkForContinuingTransaction, with index 1 read
        // as the envelope. A null routing key, a null envelope, a wrong count or a reflection
        // failure all give "UNKNOWN"; for example, a routing key of "orders.created" becomes the
        // name "orders.created".
        if (params.length == 4) {
            Object envelope = params[1];
            if (envelope != null) {
                try {
                    Object routingKey = ReflectionUtility.invokeSimpleGetter(envelope, "getRoutingKey");
                    if (routingKey == null) {
                        return "UNKNOWN";
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Read routing key [" + routingKey + "] as name from incoming RabbitMQ message");
                    }
                    return routingKey.toString();
                } catch (ReflectionException e) {
                    logger.error("Error reading routing key from incoming RabbitMQ message", e);
                }
            }
        }

        return  "UNKNOWN";
    }

    /**
     * Ignores the discovery config, the delegate and the early-exclusion flag, and names by
     * routing key alone through the protected overload, passing a null config holder that the
     * overload never reads.
     */
    @Override
    public String getNameFromConfiguredNamingScheme(IMatchPointPayload matchPointPayload,
                                                    DiscoveryNamingConfig discoveryConfig,
                                                    IEntryPointDelegate entryPointDelegate,
                                                    boolean btExcludeEarly) {
        return getNameFromConfiguredNamingScheme(matchPointPayload, (IConfigHolder) null);
    }
}
