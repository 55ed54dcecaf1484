/*
 * Splits a gRPC full method name of the form service/method into the web-service and operation
 * names reported through IEndPointReflector. All parsing happens once in the constructor; the two
 * name getters return the stored parts, and the remaining SOAP-style getters throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.util.string.StringOperations;

public class GrpcMessageReflector implements IEndPointReflector {
    private String serviceName;
    private String methodName;

    public GrpcMessageReflector(String fullMethodName) {
        this.serviceName = "gRPC_Service";
        this.methodName = "method";

        // Without a slash, both defaults stay. Otherwise the name is cut at every slash and only
        // the first two pieces are kept, so pkg.Greeter/SayHello gives pkg.Greeter and SayHello.
        if (StringOperations.isNotEmpty(fullMethodName) && fullMethodName.contains("/")) {
            this.serviceName = fullMethodName.split("/")[0];
            this.methodName = fullMethodName.split("/")[1];
        }
    }

    @Override
    public String getWebServiceName() {
        return this.serviceName;
    }

    @Override
    public String getOperationName() {
        return this.methodName;
    }

    @Override
    public String getWSDLPort() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTransportURL() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getWSDLFile() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSoapAction() {
        throw new UnsupportedOperationException();
    }

}
