/*
 * Collects fully qualified class and interface names for messaging APIs as string constants. They
 * cover the JMS API, the EJB message-driven bean interface, and vendor producer and consumer
 * classes from IBM WebSphere, WebLogic, Apache Qpid, ActiveMQ and Spring. They also cover JMS
 * connection factories and IBM MQ classes. Because they are plain strings, this interface compiles
 * and loads without any of those libraries present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

public interface MessagingEntryExitClasses 
{
	public static final String MESSAGE                                  = "javax.jms.Message";
	public static final String SESSION                                   = "javax.jms.Session";
    public static final String MESSAGE_DRIVEN_BEAN_INTERFACE            = "javax.ejb.MessageDrivenBean";
    public static final String MESSAGE_LISTENER_INTERFACE               = "javax.jms.MessageListener";
    /**
     * Producer-side names: the standard JMS interfaces plus vendor implementation classes.
     */
    public static final String MESSAGE_PRODUCER_INTERFACE               = "javax.jms.MessageProducer";
    public static final String MESSAGE_PRODUCER_INTERFACE_WEBSPHERE     = "com.ibm.websphere.sib.api.jms.JmsMsgProducer";
    public static final String MESSAGE_PRODUCER_WEBLOGIC                = "weblogic.jms.client.WLProducerImpl";
    public static final String MESSAGE_PRODUCER_QPID                    = "org.apache.qpid.client.BasicMessageProducer";
    public static final String TOPIC_PUBLISHER_INTERFACE                = "javax.jms.TopicPublisher";
    public static final String QUEUE_SENDER_INTERFACE                   = "javax.jms.QueueSender";
    /**
     * Consumer-side names, both standard and vendor-specific, including Spring listener types.
     */
    public static final String MESSAGE_CONSUMER                         = "javax.jms.MessageConsumer";
    public static final String QUEUE_RECEIVER                           = "javax.jms.QueueReceiver";
    public static final String TOPIC_SUBSCRIBER                         = "javax.jms.TopicSubscriber";
    public static final String MESSAGE_CONSUMER_QPID                    = "org.apache.qpid.client.BasicMessageConsumer";
    public static final String ACTIVEMQ_MESSAGE_CONSUMER                = "org.apache.activemq.ActiveMQMessageConsumer";
	public static final String SPRING_INTEGRATION_MESSAGE_LISTENER = "org.springframework.integration.jms.ChannelPublishingJmsMessageListener";
	public static final String SPRING_SESSION_AWARE_JMS_LISTENER   ="org.springframework.jms.listener.SessionAwareMessageListener";
    
    public static final String CONNECTION_FACTORY                       = "javax.jms.ConnectionFactory";
    public static final String QUEUE_CONNECTION_FACTORY                 = "javax.jms.QueueConnectionFactory";
    public static final String TOPIC_CONNECTION_FACTORY                 = "javax.jms.TopicConnectionFactory";
    
    /**
     * Types from the JMS 2.0 simplified API.
     */
    public static final String JMS_CONSUMER_INTERFACE                   = "javax.jms.JMSConsumer";
    public static final String JMS_PRODUCER_INTERFACE					= "javax.jms.JMSProducer";
	public static final String JMS_COMPLETION_LISTENER_INTERFACE 		= "javax.jms.CompletionListener";
    
    public static final String EXCEPTION                 = "java.lang.Exception";
    
    /**
     * MQ_QUEUE_CLASS repeats the value of WMQConstants.MQ_QUEUE_CLASS; MQ_QUEUE_MGR_CLASS holds
     * the MQ JMS connection factory class name.
     */
    public static final String MQ_QUEUE_CLASS            = "com.ibm.mq.MQQueue";
    public static final String MQ_QUEUE_MGR_CLASS        = "com.ibm.mq.jms.MQConnectionFactory";
    public static final String MQ_DESTINATION_CLASS         = "com.ibm.mq.MQDestination";
}
