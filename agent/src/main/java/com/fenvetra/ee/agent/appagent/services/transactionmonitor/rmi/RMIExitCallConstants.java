/*
 * Property key names for RMI exit calls, used through name().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

public enum RMIExitCallConstants
{
    HOST, 
    PORT, 
    PROTOCOL, 
    URL, 
    TARGET;
}
