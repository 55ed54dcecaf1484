/*
 * Marks the start of an asynchronous Akka HTTP exit call by reading the request out of the first
 * parameter of the intercepted method. Through getContext it wraps that request in an HTTPHost
 * built by AkkaHttpReflectorUtils. The end interceptor casts the correlation context back to an
 * HTTPHost when it builds the exit call for the same request. The other overrides return fixed
 * values: the HTTP exit type and this interceptor's name, description and registry id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncAkkaHttpExitStartInterceptor extends AAsyncExitPointStartInterceptor
{

   private static final String INTERCEPTOR = "AsyncAkkaHttpExitStartInterceptor";
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
   private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
   /**
    * Ordinal of the matching FastInterceptorClassRegistry.Id constant, so it shifts if that enum
    * is reordered.
    */
   private static final int ID = FastInterceptorClassRegistry.Id.AsyncAkkaHttpExitStartInterceptor.ordinal();
   private static final String DESC = "exit.scala.akka.http." + INTERCEPTOR;

   @Inject
   public AsyncAkkaHttpExitStartInterceptor(ATEPConstructorArgs args){
      super(args);
   }

   /**
    * Returns null when there are no parameters, which avoids an index error on paramValues[0].
    */
   @Override
   protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
      if (paramValues == null || paramValues.length == 0) {
         logger.debug("Error in retrieving the parameter values.");
         return null;
      }
      return AkkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, paramValues[0]);
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.HTTP;
   }

   /**
    * Returns true, and both getPayload and getContext read paramValues[0].
    */
   public boolean shouldPassParamsToOnMethodBegin() {
      return true;
   }

   @Override
   public String getDescription()
   {
      return DESC;
   }

   @Override
   public int getInterceptorId()
   {
      return ID;
   }

   @Override
   public String getName()
   {
      return NAME;
   }

   /**
    * Extracts the request again from paramValues[0] instead of calling getPayload. Returns null
    * without building a host when no request is found.
    */
   @Override
   public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
      Object httpRequest = AkkaHttpReflectorUtils.extractHttpRequestFromCtx(logger, paramValues[0]);
      if (httpRequest == null) {
         logger.debug("HttpRequest is null");
         return null;
      }
      return AkkaHttpReflectorUtils.createHTTPHost(logger, httpRequest);
   }
}
