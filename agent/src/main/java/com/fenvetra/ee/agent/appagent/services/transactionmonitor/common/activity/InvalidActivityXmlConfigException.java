/*
 * Unchecked exception thrown when activity XML configuration fails validation, such as an empty
 * required tag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

public class InvalidActivityXmlConfigException extends RuntimeException {
	
	public InvalidActivityXmlConfigException(String msg) {
		super(msg);
	}
	
	InvalidActivityXmlConfigException(String reason, Exception e) {
		super(reason, e);
	}

}
