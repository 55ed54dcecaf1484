/*
 * Gives interceptors built on the POJO entry-point interceptor the "BINARY_REMOTING" entry-point
 * type; subclasses supply everything else.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

public abstract class BinaryRemotingEntryPointInterceptor extends APOJOEntryPointInterceptor {


    @Override
    public String getEntryPointType() {
        return "BINARY_REMOTING";
    }
}
