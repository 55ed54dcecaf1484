/*
 * Constants for IBM WebSphere MQ instrumentation. They give a display name, the request data-store
 * metadata type and exit point type it reports, MQ class names, and property keys for connection
 * details.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public interface WMQConstants {
	public static final String Websphere_MQ =  "Websphere MQ";
	public static final RequestDataStoreMetadataType requestDatastoreMetadataType = RequestDataStoreMetadataType.IBM_MQ_CONSUMER;
	public static final TransactionExitPointType exitPointType                    = TransactionExitPointType.JMS;
	
	public static final String MQ_TOPIC_CLASS            			     = "com.ibm.mq.MQTopic";
	public static final String MQ_QUEUE_CLASS            			     = "com.ibm.mq.MQQueue";
	public static final String MQ_ENVIRONMENT_CLASS                     = "com.ibm.mq.MQEnvironment";
					
	public static final String PROPERTIES = "mgr.mqManCon.properties";
	/**
	 * Keys for host and port settings, with DEFAULT_PORT given as text rather than as a number.
	 */
	public static final String HOSTNAME = "hostname";
	public static final String PORT = "port";
	public static final String DEFAULT_PORT = "1414";
}
