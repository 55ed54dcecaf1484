/*
 * Ends the timing of an asynchronous HTTP exit call made through Akka HTTP. It pulls the request
 * out of the invoked object, looks up the correlation info stored against that same request
 * object, and turns the info's HTTPHost context into an HTTP exit call. createCurrentExitCall
 * drives this flow through getPayload, txMonitor and AsyncExitPointUtil, and returns null whenever
 * a link is missing, so no exit call is made. The other overrides hand the base class fixed
 * pieces: the shared HTTP backend resolver, the Akka HTTP registration info captured at
 * construction, the HTTP exit type and a scrubbed URL for snapshots. The HTTPHost it expects as
 * context is the type built by the start interceptor's getContext.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncAkkaHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor
{

   private static final String INTERCEPTOR = "AsyncAkkaHttpExitEndInterceptor";
   private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
   private static final String DESC = "exit.scala.akka.http."  + INTERCEPTOR;
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
   /**
    * The id is the ordinal of the matching constant in FastInterceptorClassRegistry.Id, so it
    * changes if constants ahead of it are added, removed or reordered.
    */
   private static final int ID = FastInterceptorClassRegistry.Id.AsyncAkkaHttpExitEndInterceptor.ordinal();

   /**
    * Fetched once in the constructor and returned by getADDRegistrationInfo for every
    * transformation id.
    */
   private final ADDRegistrationInfo akkaHTTPADDRegInfo;

   @Inject
   public AsyncAkkaHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber){
      super(args,exitADDRegistrar,sensitiveDataScrubber);
      this.akkaHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getAkkaHTTPADDRegInfo();
   }

   public int getInterceptorId()
   {
      return ID;
   }

   public String getName()
   {
      return NAME;
   }

   public String getDescription()
   {
      return DESC;
   }

   /**
    * Builds the exit call in three steps, and each one can end in null. If no request is
    * extracted, it logs at debug. If no correlation info is found for that request object, it
    * returns quietly. If the info has a null context, it logs an error. The context is cast
    * directly, so a non-null context of another type throws ClassCastException instead of giving
    * null.
    */
   @Override

   protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className,
         String methodName, Object[] paramValues, int transformationId) {
      // returnValue is passed as null because getPayload here reads only invokedObject.
      Object httpReques = getPayload(invokedObject, paramValues, null, transformationId);
      if (httpReques == null) {
         logger.debug("HttpRequest is null");
         return null;
      }
      AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(httpReques);
      if (correlationInfo != null) {
         HTTPHost httpHost = (HTTPHost)correlationInfo.getContext();
         if (httpHost == null) {
            logger.error("Cannot retrieve HttpHost Object. Exit call will not be created");
            return null;
         }
         return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
      }
      return null;
   }

   /**
    * Ignores every argument and returns the same shared resolver instance on each call.
    */
   @Override
   protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
         Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
      return HTTPBackendResolver.getInstance();
   }

   @Override
   protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
      return akkaHTTPADDRegInfo;
   }

   /**
    * Only invokedObject is used, and paramValues, returnValue and transformationId are ignored, so
    * the request must be reachable from the instrumented object itself. This class's logger is
    * handed over so extraction problems are logged under its name.
    */
   @Override
   protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
      return AkkaHttpReflectorUtils.extractHttpRequestFromPoolSlot(logger,invokedObject);
   }

   /**
    * Expects the HTTPCurrentExitCall built by createCurrentExitCall, and any other CurrentExitCall
    * subtype fails the cast. The host's display URL goes through sensitiveDataScrubber before it
    * becomes the snapshot detail.
    */
   @Override
   protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
      HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) currentExitCall;
      return sensitiveDataScrubber.scrubURL(httpCurrentExitCall.getHttpHost()
            .getDisplayURL());
   }

   @Override
   protected TransactionExitPointType getExitPointType() {
      return TransactionExitPointType.HTTP;
   }
}
