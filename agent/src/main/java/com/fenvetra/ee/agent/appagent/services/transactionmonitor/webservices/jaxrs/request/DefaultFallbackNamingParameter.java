/*
 * Fallback naming step that discards the name built so far and writes the resource class and
 * method name instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

public class DefaultFallbackNamingParameter extends NamingParameter {

    public DefaultFallbackNamingParameter(){
        super(null, null, null);
    }

    @Override
    public void appendFormattedParameter(RestPayload payload, StringBuilder sb) {
        // Runs only when no dot sits past index 1. For example, "GET/users" has no dot, so it
        // becomes "pkg.UserResource.list()".
        if (sb.lastIndexOf(".") <= 1) {
            sb.setLength(0);
            sb.append(payload.getResourceClassName())
                    .append(".")
                    .append(payload.getMethodName());
        }
    }
}
