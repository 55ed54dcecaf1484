/*
 * The four operation names a JMX action accepts; getName gives the lowercase string compared with
 * the action parameter.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

public enum JMXActionOperation
{
   INCREMENT("increment"),
   DECREMENT("decrement"),
   SET("set"),
   GET("get");
   private String name;

   private JMXActionOperation(String name)
   {

      this.name = name;
   }

   public String getName()
   {
      return name;
   }
}
