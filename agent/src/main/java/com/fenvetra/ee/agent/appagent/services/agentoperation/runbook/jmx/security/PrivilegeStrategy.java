package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.security;

import java.security.PrivilegedExceptionAction;

/**
 * Defines the JMX privilege strategy used to execute operations on the MBeans.
 */
public interface PrivilegeStrategy
{
   /**
    * Init the strategy.
    * @return true if init is success.
    */
   boolean init();

   /**
    * Execute a privileged action.
    * @return The T returned by the action's run() method.
    * @throws Exception any exception thrown while running the action.
    */
   <T> T executePrivilegedAction(PrivilegedExceptionAction<T> runnable) throws Exception;
}
