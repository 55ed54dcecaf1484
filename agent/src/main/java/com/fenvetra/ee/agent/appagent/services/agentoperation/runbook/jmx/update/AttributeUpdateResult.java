/*
 * Mutable outcome of one MBean attribute update or operation call, filled in by AttributeUpdater
 * and read by its callers. successful stays false until it is set.
 */
package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

public class AttributeUpdateResult
{
   private boolean successful;
   /**
    * Holds the caught exception on failure and stays null on success.
    */
   private Throwable throwable;
   private String message;
   /**
    * Produced by MBeanMessageUtil, e.g. "[objectName, attributeName]=[d:type=T, Count]".
    */
   private String targetDescription;
   // string form of the operation's return value
   private String returnValueString;

   public Throwable getThrowable()
   {
      return throwable;
   }

   public boolean isSuccessful()
   {
      return successful;
   }

   public void setSuccessful(boolean successful)
   {
      this.successful = successful;
   }

   public void setThrowable(Throwable throwable)
   {
      this.throwable = throwable;
   }

   public String getMessage()
   {
      return message;
   }

   public void setMessage(String message)
   {
      this.message = message;
   }

   public String getTargetDescription()
   {
      return targetDescription;
   }

   public void setTargetDescription(String targetDescription)
   {
      this.targetDescription = targetDescription;
   }

   public String getReturnValueString()
   {
      return returnValueString;
   }

   public void setReturnValueString(String returnValueString)
   {
      this.returnValueString = returnValueString;
   }
}
