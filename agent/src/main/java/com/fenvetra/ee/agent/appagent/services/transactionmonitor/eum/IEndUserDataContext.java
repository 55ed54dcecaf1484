package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;

public interface IEndUserDataContext {

   boolean isInClientRequest();

   String getClientRequestGUID();

   boolean isAutomaticInjectionEnabled();

   void notifyFilterStart();

   void notifyFilterStart(IEndUserDataContext parent);

   void notifyFilterEnd();

   /**
    * Request and response arrive as plain objects and are read through the given reflectors.
    */
   void notifyGotRequestResponse(Object request, Object response, IHttpRequestReflector requestReflector, IHttpResponseReflector responseReflector);

   void notifyBTStart(String btName);

   /**
    * Paired with notifyInjectedFooter; hasInjectedFooter reports whether that pair completed.
    */
   public void notifyAboutToInjectFooter();

   public void notifyInjectedFooter();

   boolean hasInjectedFooter();

   /**
    * Called just before we inject the header.
    */
   public void notifyFoundHookForAutomaticHeaderInjection();

   /**
    * Called normally after {@link #notifyFoundHookForAutomaticHeaderInjection()} to alert us that we completed
    * the injection.
    */
   public void notifyInjectedHeader();

   /**
    * Return whether the header has already been injected or not. Especially useful when an exception occurs
    * to tell if the incomplete response should be rolled back or not.
    */
   boolean hasInjectedHeader();

   /**
    * The front flag tells which end of the transaction the snapshot belongs to.
    */
   void notifySnapshotTaken(String type, boolean front);

   String generateHeader();

   /**
    * Completely generates the footer and returns it if the we have a feature flag to send it all to the footer.
    * The estimate SB is used to grow the array buffer in advance.
    */
   StringBuilder generateFooter(StringBuilder estimate);

   void notifyUncaughtExceptionFromBTEntryPoint();

   /**
    * After each "special" section of data is complete, it is safe to write the pending metadata.
    */
   void safeToWritePendingMetadataToResponseStream();

   /**
    * Paired with notifyBTStart; the result code closes the business transaction.
    */
   void notifyBTEnd(int result);

}
