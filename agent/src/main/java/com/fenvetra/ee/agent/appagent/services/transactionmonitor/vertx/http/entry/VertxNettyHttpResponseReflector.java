/*
 * Adapts the Netty response reflector to Vert.x responses, where headers are added through the
 * object returned by the response's headers() method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxNettyHttpResponseReflector extends NettyHttpResponseReflector {
    private final IADLogger logger;

    @Inject
    public VertxNettyHttpResponseReflector() {
        this.logger = this.getLogger();
    }

    /**
     * Calls headers() reflectively and adds every map entry through the inherited Netty add-header
     * call; a null headers object is logged at debug level and nothing is added.
     */
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
        try {
            Object headers = ReflectionUtility.invokeMethod(response, "headers");
            if(headers == null) {
                this.logger.debug("No headers fetched from response");
            } else {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    this.invokeAddHeaderToNettyResponseMethod(headers, entry.getKey(), entry.getValue());
                }
            }
        } catch (ReflectionException e) {
            // Reflection failures are swallowed here. They are logged as errors only when the
            // exception is not marked as cached.
            if(!e.isCached()) {
                this.logger.error("Could not fetch headers from response", e);
            }
        }

    }
}
