/*
 * Lets the async completion logic track gRPC entry calls, but only while gRPC monitoring is
 * enabled. When a tracked method begins, it reads the gRPC configuration. If monitoring is
 * disabled it returns null without calling the superclass. Otherwise it hands control to the
 * superclass completion handling. The payload the superclass asks for is the invoked object
 * itself, never a parameter. The remaining methods report a registry id, a name and a description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcAsyncEntryCompletionInterceptor extends AAsyncContextCompletionInterceptor {
   private static final String INTERCEPTOR = "GrpcAsyncEntryCompletionInterceptor";
   /**
    * The value is the enum constant's ordinal, so reordering the constants in
    * FastInterceptorClassRegistry.Id changes this id.
    */
   private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncEntryCompletionInterceptor.ordinal();
   private static final String NAME = "com.fenvetra.grpc.GrpcAsyncEntryCompletionInterceptor";
   private static final String DESCRIPTION = "entry.grpc.GrpcAsyncEntryCompletionInterceptor";
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcAsyncEntryCompletionInterceptor");
 
   /**
    * Read on every onMethodBeginTracked call to decide whether the superclass runs at all.
    */
   private final GrpcConfiguration grpcConfiguration;

   @Inject
   public GrpcAsyncEntryCompletionInterceptor(AFTEPConstructorArgs args, 
           AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, GrpcConfiguration grpcConfiguration) {
      // Only the payload map and the transaction util reach the superclass; the configuration is
      // kept here for the enabled check.
      super(asyncPayloadContextMap, transactionUtil);
      this.grpcConfiguration = grpcConfiguration;
   }

   public int getInterceptorId() {
      return ID;
   }

   public String getName() {
      return NAME;
   }

   public String getDescription() {
      return DESCRIPTION;
   }
   
   @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // When disabled, returning null means none of the superclass begin logic runs for this
        // call.
        if (!this.grpcConfiguration.isEnabled()) {
           logger.trace("gRPC config is disabled");
           return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }
    
   @Override
   protected Object getPayload(Object invokedObject, Object[] paramValues) {
       // The parameter array is ignored; the receiver of the intercepted call is the payload.
       return invokedObject;
   }
 }
