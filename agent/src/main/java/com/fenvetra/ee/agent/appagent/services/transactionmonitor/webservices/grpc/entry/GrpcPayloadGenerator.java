/*
 * Builds the endpoint reflector for an incoming gRPC call. getReflector reads the full method name
 * from the call's first argument by reflection, choosing the getter path from that argument's
 * runtime class. It logs the name at trace level and passes it to GrpcMessageReflector, which does
 * the splitting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcPayloadGenerator implements ISOAPPayloadGenerator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcPayloadGenerator");

    @Inject
    public GrpcPayloadGenerator() {
    }

    @Override
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Default path, kept as is when the first argument is a ServerCallImpl or is null.
        String getterChain = "method.fullMethodName";

        // If the first param is an instance of ServerCallImpl, it holds the method descriptor directly.
        if (paramValues[0] != null) {
            String paramClassName = ReflectionUtility.getClassName(paramValues[0]);
            if (!"io.grpc.internal.ServerCallImpl".equals(paramClassName)) {
                // Otherwise the method descriptor is reached through the param's delegate, so the getter chain goes through it.
                getterChain = "delegate.method.fullMethodName";
            }
        }

        // paramValues must hold at least one element. The string reached at the end of the chain,
        // such as pkg.Greeter/SayHello, becomes the service and operation names.
        String fullMethodName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], getterChain);
        logger.traceParams("Full Method name is [{}] and Getter chain is [{}].", new Object[]{fullMethodName, getterChain});
        return new GrpcMessageReflector(fullMethodName);
    }
}
