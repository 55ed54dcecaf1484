/*
 * Implements URIExtractor by passing the request object to the injected Netty 4 request reflector
 * and returning its URI; the supplied logger is not used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpURIExtractor implements URIExtractor {

    private final NettyV4HttpRequestReflector requestReflector;

    @Inject
    public WSO2HttpURIExtractor(NettyV4HttpRequestReflector requestReflector) {
        this.requestReflector = requestReflector;
    }

    @Override
    public String getUri(IADLogger logger, Object request) {
        // No null or type check happens here; whatever the reflector returns for this object is
        // passed back unchanged.
        return requestReflector.getURI(request);
    }
}
