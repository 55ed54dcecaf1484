/*
 * Entry-point interceptor that reports itself as a JMS entry point and hands transaction detection
 * to the RabbitMQ transaction acceptor from JMSEntryPointDelegateHelper. One constant string
 * serves as both its name and its description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JMSEntryPointDelegateHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public class RabbitMqConsumerInterceptor extends APOJOEntryPointInterceptor {

	/**
	 * Taken from the enum constant's position, so reordering FastInterceptorClassRegistry.Id
	 * changes this id.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.RabbitMqConsumerInterceptor.ordinal();
	private static final String NAME = "com.fenvetra.tm.jms.RabbitMqConsumerInterceptor";

	public int getInterceptorId() {
		return ID;
	}

	@Override
	protected ITransactionAcceptor getTransactionAcceptor() {
		return JMSEntryPointDelegateHelper.getRabbitMqTransactionAcceptor();
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return NAME;
	}

	@Override
	public String getEntryPointType() {
		return "JMS";
	}

}
