/*
 * Per-call record of a RabbitMQ exit call. It holds the invoked channel object and, when the
 * arguments exist, the first two of them as exchange and routing key. The property map stays null
 * until setMapOfProperties is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

import java.util.Map;

public class RabbitMqCurrentExitCall extends CurrentExitCall {

    private final Object channel;
    /**
     * Kept as Object because the values come straight from the intercepted argument array without
     * any cast.
     */
    private Object exchange;
    private Object routingKey;
    private Map<String, String> mapOfProperties;

    /**
     * Constructor used by the
     * {@link RabbitMqExitPointInterceptor#createCurrentExitCall(com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext, AFastTransactionExitPointInterceptor, Object, String, String, Object[], int)}
     */
    RabbitMqCurrentExitCall(AFastTransactionExitPointInterceptor exitInterceptor, Object invokedObject, Object[] paramValues) {
        super(exitInterceptor);
        this.channel = invokedObject;
        // A null array leaves both exchange and routing key null. A one-element array sets only
        // the exchange, so {"orders"} gives exchange "orders" and routingKey null.
        if (paramValues != null) {
            this.exchange = paramValues.length > 0 ? paramValues[0] : null;
            this.routingKey = paramValues.length > 1 ? paramValues[1] : null;
        }
    }

    Object getChannel() {
        return channel;
    }

    Object getExchange() {
        return exchange;
    }

    Object getRoutingKey() {
        return routingKey;
    }

    Map<String, String> getMapOfProperties() {
        return mapOfProperties;
    }

    void setMapOfProperties(Map<String, String> mapOfProperties) {
        this.mapOfProperties = mapOfProperties;
    }
}
