/*
 * Kinds of byte count an interceptor reports; each kind selects one report method on the resource
 * handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.resource.io;

public enum IOType {

	SOCKET_READ,
	SOCKET_WRITE,
	DISK_READ,
	DISK_WRITE;
	
}
