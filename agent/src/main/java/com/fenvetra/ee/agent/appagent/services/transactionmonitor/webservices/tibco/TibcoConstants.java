/*
 * Holds the class and method name strings that the TIBCO rules and interceptors match on; as
 * interface fields they are implicitly public static final.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

public interface TibcoConstants {

    String JOB_CLASS_NAME = "com.tibco.pe.core.Job";
    /**
     * "<init>" is the JVM's internal name for a constructor, so a rule using it targets Job's
     * constructors rather than an ordinary method.
     */
    String JOB_INIT_METHOD_NAME = "<init>";
    String JOB_POOL_CLASS_NAME = "com.tibco.pe.core.JobPool";
    String JOB_REMOVE_METHOD_NAME = "removeJob";
    /**
     * The "$" joins nested and outer class names, so these strings are binary class names and must
     * keep that form to match.
     */
    String TIBCO_JMS_SESSION_CONTROLLER_CLASS_NAME = "com.tibco.plugin.share.jms.impl.JMSReceiver$SessionController";
    String TIBCO_JMS_SESSION_DISPATCHER_CLASS_NAME = "com.tibco.tibjms.TibjmsxSessionImp$Dispatcher";
    String TIBCO_JMS_SESSION_RUN_METHOD_NAME = "run";
    String TIBCO_JMS_SESSION_RECEIVE_METHOD_NAME = "_receive";
    String ACTIVITY_CLASS_NAME = "com.tibco.pe.plugin.Activity";
    String ACTIVITY_EVAL_METHOD_NAME = "eval";
    String PROCESS_STATS_CLASS_NAME = "com.tibco.pe.core.ProcessStats";
    String JOB_COMPLETE_METHOD_NAME = "jobCompleted";

    String TIBCO_JMS_SESSION_CLASS_NAME = "com.tibco.tibjms.TibjmsxSessionImp";

    String TIBCO_JMS_MESSAGE_CONSUMER_CLASS_NAME = "com.tibco.tibjms.TibjmsMessageConsumer";
    String TIBCO_JMS_QUEUE_RECEIVER_CLASS_NAME = "com.tibco.tibjms.TibjmsQueueReceiver";
    String TIBCO_JMS_TOPIC_SUBSCRIBER_CLASS_NAME = "com.tibco.tibjms.TibjmsTopicSubscriber";

    String TIBCO_JMS_REQUEST_REPLY_CLASS_NAME = "com.tibco.plugin.share.jms.impl.JMSRequestReply$ReplyListener";
    String TIBCO_JMS_REQUEST_REPLY_ONMESSAGE_METHOD_NAME = "onMessage";


}
