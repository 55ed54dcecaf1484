/*
 * Resolves a Play for Java request URI by reflection, first through the request's underlying
 * request header and, failing that, from the request bound to the current Play controller; it
 * returns null when neither path yields a URI.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class PlayForJavaURIExtractor implements URIExtractor {

    @Override
    public String getUri(IADLogger logger, Object request) {
        String uri = null;
        uri = (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, "request.underlying.rh$1.uri");
        if (uri == null) {
            //Try getting it from the controller
            try {
                // Loaded through the request's class loader so the application's Play classes are
                // found; a missing class or method ends up in the catch.
                Class controller = Class.forName("play.mvc.Controller", true, request.getClass().getClassLoader());
                // request() is static, hence the null target.
                Object requestWrapper = controller.getMethod("request").invoke(null);
                if (requestWrapper != null) {
                    uri = (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(requestWrapper, "_underlyingRequest().uri()");
                }
            }
            catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to extract request object from the play controller for handling status code because its unavailable now", ex);
                }
            }
        }
        return uri;
    }
}
