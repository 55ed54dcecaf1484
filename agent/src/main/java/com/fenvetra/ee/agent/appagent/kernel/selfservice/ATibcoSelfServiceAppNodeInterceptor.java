/*
 * Intercepts a TIBCO method and feeds a node name to the TIBCO name resolver while registration is
 * still deferred. Subclasses extract the name from the intercepted call. updateNodeNameToResolver
 * falls back first to the node value from the tra file properties and then to a fixed default. It
 * hands the result to processNodeName, which marks the name resolved and notifies observers with
 * unapply.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

abstract class ATibcoSelfServiceAppNodeInterceptor extends AFastTrackedMethodInterceptor {

    private final IJavaAgent javaAgent;
    private final TibcoSelfServiceProperties selfServiceProperties;



    public ATibcoSelfServiceAppNodeInterceptor(IJavaAgent javaAgent, TibcoSelfServiceProperties selfServiceProperties) {
        this.javaAgent =  javaAgent;
        this.selfServiceProperties = selfServiceProperties;
    }

    protected void updateNodeNameToResolver(Object invokedObject,
			String className,
			String methodName,
			Object[] paramValues,
			Object returnValue) {
        // These casts sit outside the try, so an agent or resolver of another type throws
        // ClassCastException to the caller instead of being logged.
        TibcoSelfServiceNameResolver tibcoSelfServiceNameResolver = (TibcoSelfServiceNameResolver) ((JavaAgent) javaAgent).getSelfServiceNameResolver();
        if (tibcoSelfServiceNameResolver != null && tibcoSelfServiceNameResolver.shouldRegistrationBeDeferred()) {
            try {
                String nodeName = extractNodeName(invokedObject, className, methodName, paramValues, returnValue);
                if (StringOperations.isEmpty(nodeName)) {
                    nodeName = selfServiceProperties.getTraFileNodeValue();
                    if (StringOperations.isEmpty(nodeName)) {
                        nodeName = "MyTibcoBWNode";
                    }
                }
                tibcoSelfServiceNameResolver.processNodeName(nodeName);
            } catch (Exception e) {
                // Failures in extraction or processing are swallowed, and are logged only when the
                // subclass supplies a logger.
                if (getLogger() != null) {
                    getLogger().error("Error extracting and processing node name", e);
                }
            }
        }
    }

    protected abstract String extractNodeName(Object invokedObject,
                                              String className,
                                              String methodName,
                                              Object[] paramValues,
                                              Object returnValue);


    protected abstract IADLogger getLogger();
}
