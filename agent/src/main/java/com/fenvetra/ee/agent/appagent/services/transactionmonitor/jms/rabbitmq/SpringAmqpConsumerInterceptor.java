/*
 * Registers Spring AMQP message consumption as an entry point of type "JMS", handing each
 * intercepted call to the Spring AMQP transaction acceptor supplied by
 * JMSEntryPointDelegateHelper.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointDelegateHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public class SpringAmqpConsumerInterceptor extends APOJOEntryPointInterceptor {
    private static final String NAME = "com.fenvetra.tm.jms.SpringAmqpConsumerInterceptor";
    /**
     * The numeric id is the enum position in FastInterceptorClassRegistry.Id, so reordering that
     * enum changes the id returned here.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringAmqpConsumerInterceptor.ordinal();

    public int getInterceptorId() {
       return ID;
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return JMSEntryPointDelegateHelper.getSpringAmqpTransactionAcceptor();
    }

    public String getName() {
        return NAME;
    }

    /**
     * The description reuses the name string.
     */
    public String getDescription() {
        return NAME;
    }

    public String getEntryPointType() {
        return "JMS";
    }
}
