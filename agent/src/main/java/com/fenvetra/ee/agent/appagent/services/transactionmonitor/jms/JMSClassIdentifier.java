/*
 * Registers the snapshot rules that tag classes implementing the JMS sender interfaces with a call
 * type. Each interface name is wrapped in an interface-matching filter and handed to the snapshot
 * service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.identification.MatchInterfaceIdentificationFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.controller.api.constants.CallType;

/**
 * Registers identification rules for JMS message producer, topic publisher and queue sender classes
 */
public class JMSClassIdentifier implements MessagingEntryExitClasses{
	
	/**
	 * Every rule is registered with this service; nothing is kept locally.
	 */
	private ITransactionSnapshotServiceBase snapshotService;
	
	public JMSClassIdentifier(ITransactionSnapshotServiceBase snapshotService){
		this.snapshotService = snapshotService;
	}
	
	/**
	 * Registers four rules. The javax.jms MessageProducer and the WebSphere SIB producer
	 * interfaces both map to MESSAGE_PRODUCER. TopicPublisher maps to TOPIC_PUBLISHER and
	 * QueueSender to QUEUE_SENDER.
	 */
	public void addInterceptorForReceive() {
        // JMS MessageProducer
        ClassFilter messageProducerFilter = new MatchInterfaceIdentificationFilter("javax.jms.MessageProducer");
        snapshotService.registerClassIdentificationRule(messageProducerFilter, CallType.MESSAGE_PRODUCER);
        
        // WebSphere SIB JMS producer as well
        ClassFilter messageProducerFilterWS = new MatchInterfaceIdentificationFilter("com.ibm.websphere.sib.api.jms.JmsMsgProducer");
        snapshotService.registerClassIdentificationRule(messageProducerFilterWS, CallType.MESSAGE_PRODUCER);

        ClassFilter topicPublisherFilter = new MatchInterfaceIdentificationFilter("javax.jms.TopicPublisher");
        snapshotService.registerClassIdentificationRule(topicPublisherFilter, CallType.TOPIC_PUBLISHER);

        ClassFilter queueSenderFilter = new MatchInterfaceIdentificationFilter("javax.jms.QueueSender");
        snapshotService.registerClassIdentificationRule(queueSenderFilter, CallType.QUEUE_SENDER);

	}

}
