/*
 * Captures, at construction, the target address, service name, operation name and call type of an
 * invoked gRPC client call by reading them reflectively from the call object, and keeps them in
 * final fields that the getters return unchanged. The full method name is split on its slash into
 * service and operation, with fixed placeholder names when it is empty or has no slash.
 * getDetailString then builds a service/operation label, using the target address in place of the
 * service when the service is unknown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Extracts and stores gRPC service information from an invoked client call.
 */
public class GrpcServiceInvokeInfo extends AWebServiceInvokeInfo {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.GrpcServiceInvokeInfo");

    private final String serviceName;
    private final String serviceURL;
    private final String operationName;
    private final String methodType;

    public GrpcServiceInvokeInfo(Object invokedObject, String originalClassName,
                                 String originalMethodName, Object[] methodParams) {
        super(invokedObject, originalClassName, originalMethodName, methodParams);
        // Extract service URL from transport provider
        this.serviceURL = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "clientTransportProvider.this$0.target");

        // Extract service and operation name from the full method name
        String fullyQualifiedMethodName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "method.fullMethodName");
        // Example: "pkg.Greeter/SayHello" gives serviceName "pkg.Greeter" and operationName
        // "SayHello"; a null, empty or slash-less name takes the placeholders below.
        if (StringOperations.isNotEmpty(fullyQualifiedMethodName) && fullyQualifiedMethodName.contains("/")) {
            String[] methodNameParts = fullyQualifiedMethodName.split("/");
            this.serviceName = methodNameParts[0];
            this.operationName =  methodNameParts[1];
        } else {
            this.serviceName = "UnknownService";
            this.operationName = "UnknownOperation";
        }

        //Extract method type from grpcCall
        Object grpcMethodType = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "method.getType");
        // A null lookup result becomes a placeholder; otherwise the type object's toString text is
        // stored, and getActionName reports it.
        this.methodType = grpcMethodType != null ? grpcMethodType.toString() : "UnknownMethodType";
        logger.debugParams("Extracted serviceName: {}, serviceUrl: {}, methodName: {}, methodType: {}",
                new Object[]{serviceName, serviceURL, operationName, methodType});
    }

    @Override
    public String getWebServiceName() {
        return serviceName;
    }

    @Override
    public String getServiceURL() {
        return serviceURL;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public String getActionName() {
        return methodType;
    }

    public String getDetailString() {
        // When the service name is the placeholder and a target is known, the target replaces it,
        // e.g. target "host:443" gives "host:443/UnknownOperation". Otherwise the result is
        // service and operation joined by a slash, which can read
        // "UnknownService/UnknownOperation".
        if ("UnknownService".equals(this.serviceName) && StringOperations.isNotEmpty(this.serviceURL)) {
            return this.serviceURL + "/" + "UnknownOperation";
        } else {
            return this.serviceName + "/" + this.operationName;
        }
    }
}
