/*
 * Servlet-style interceptor for WebObjects request dispatch. It treats the first argument of the
 * intercepted call as the request and has no response object. It fills a cached WebObjectsRequest
 * payload using whatever URI naming scheme WebObjectsRuleApplier holds at that moment. Correlation
 * is detected by looking up the "singularityheader" header on that same first argument, through
 * WebObjectsRequest's static header lookup. The remaining request handling is inherited from
 * ServletInterceptor; the overrides here mostly supply identity strings and the "WebObjects" name
 * prefix.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.webobjects;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

public class WebObjectsEntryInterceptor extends ServletInterceptor {
    public static final String NAME = "com.fenvetra.WebObjectsEntryInterceptor";
    public static final String DESCRIPTION = "entry.WebObjectsEntry";
    public static final int ID = FastInterceptorClassRegistry.Id.WebObjectsEntryInterceptor.ordinal();

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected Object getHttpRequest(Object[] paramValues, Object invokedObject) {
        // The request is taken from index 0 because WebObjectsRules only matches dispatchRequest
        // with a single WORequest parameter; a call with no arguments would throw here.
        return paramValues[0];
    }

    @Override
    protected Object getHttpResponse(Object invokedObject, Object[] paramValues) {
        // This entry point exposes no response object, so null is handed back to
        // ServletInterceptor.
        return null;
    }

    @Override
    protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
        super.addDisplayNameForSnapshot(btContext, className, payload);
    }

    @Override
    public String getEntryPointType() {
        return super.getEntryPointType();
    }

    @Override
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject,
                                                String className) {
        // The payload instance comes from the context's cache rather than being allocated per
        // request; initPayload then overwrites its request, invoked object, class name and scheme.
        WebObjectsRequest payload = (WebObjectsRequest) btContext.getCachedPayloadInstance(WebObjectsRequest.class);
        payload.initPayload(httpRequest, invokedObject, className, getCurrentScheme());
        return payload;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected String getNamePrefix() {
        return "WebObjects";
    }

    @Override
    protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Web objects request
        String correlationHeader = WebObjectsRequest.getHeader(paramValues[0],
                "singularityheader");
        return correlationHeader != null;
    }

    public WebObjectsURIScheme getCurrentScheme() {
        // The static scheme is read on every call, so a scheme swapped in by a property change
        // applies from the next intercepted request on.
        return WebObjectsRuleApplier.getNamingScheme();
    }

    @Override
    public String getLoggerName() {
        return NAME;
    }
}
