/*
 * Netty v4 variant of the response reflector. It declines header insertion at entry start and
 * obtains a response's headers object through a reflective "headers" getter, returning null when
 * that getter yields nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4HttpResponseReflector extends NettyHttpResponseReflector {

    /**
     * Instance logger taken from the inherited getLogger when the object is built.
     */
    private final IADLogger logger = getLogger();

    @Inject
    public NettyV4HttpResponseReflector() {
    }

    @Override
    protected boolean shouldAddHeaderAtEntryStart() {
        // Netty v4 does not add response headers at entry start.
        return false;
    }

    @Override
    protected Object fetchHeadersFromResponse(Object response) {
        Object headers = ReflectionUtility.invokeSimpleGetterRecursiveWithString(response, "headers");
        if (headers == null) {
            logger.debug("headers is null");
            return null;
        }
        return headers;
    }
}
