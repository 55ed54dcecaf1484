/*
 * Runs a privileged action by reflectively invoking a static method supplied by the subclass, with
 * the action as its only argument.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.security;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

public abstract class AJMXPrivilegedAction
{
   abstract public Method getPrivilegedMethod();

   public void execute(PrivilegedExceptionAction action) throws Throwable
   {
      Method method = getPrivilegedMethod();
      // invoked without a target instance
      method.invoke(null, action);
   }
}
