/*
 * Builds HTTP exit-call objects and backend-identifying properties for exit calls created through
 * the agent API. An HTTPHost comes from a marker's "api-exit" property or from a raw URL string.
 * The string is parsed first with java.net.URL and then with java.net.URI. When there is no id, or
 * both parsers fail, the result is UNKNOWN_HTTPHOST.
 * getBackendIdentifyingPropertiesBasedOnConfiguration writes the same "api-exit" key that the
 * marker-based host lookup reads. The only state is the naming-context reflector, injected once at
 * construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpNamingContextReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiHttpNamingContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton @CustomImpl
public class ApiHttpHelper {

    /**
     * Shared sentinel host named "UNKNOWN" with port -1. Every input that yields no usable host
     * maps to this one instance.
     */
    public static final HTTPHost UNKNOWN_HTTPHOST = new HTTPHost(null, "UNKNOWN", -1, null, null);

    private ApiHttpNamingContextReflector apiHttpNamingContextReflector;

    @Inject
    public ApiHttpHelper(ApiHttpNamingContextReflector apiHttpNamingContextReflector) {
        this.apiHttpNamingContextReflector = apiHttpNamingContextReflector;
    }

    /**
     * Whether the given API exit type denotes an HTTP exit call.
     */
    public static boolean isHttpExit(String exitType) {
        // The comparison is case-sensitive and null-safe: "http" or null both give false.
        return "HTTP".equals(exitType);
    }

    public HTTPCurrentExitCall createHttpExitCall(AFastTransactionExitPointInterceptor parentInterceptor, CustomExternalCallMarker marker) {
        // A null marker, or one without a non-empty "api-exit" value, still yields an exit call,
        // against UNKNOWN_HTTPHOST rather than an error.
        return new HTTPCurrentExitCall(parentInterceptor, getHttpHost(marker));
    }

    public HTTPCurrentExitCall createHttpExitCall(AFastTransactionExitPointInterceptor parentInterceptor, String url, long startTimeInMs, long startTimeInNs, SnapshotExitCall snapshotExitCall) {
        return new HTTPCurrentExitCall(parentInterceptor, getHttpHost(url), startTimeInMs, startTimeInNs, snapshotExitCall);
    }

    public HTTPBackendResolver getHttpBackendResolver() {
        return HTTPBackendResolver.getInstance();
    }

    /**
     * A null context returns the shared unknown-backend properties from NoOpTransactionDelegate.
     * Otherwise the result is a new one-entry map keyed "api-exit", holding the reflected URL or,
     * when the reflector returns null, the context's default name.
     */
    public Map<String, String> getBackendIdentifyingPropertiesBasedOnConfiguration(ApiHttpNamingContext apiNamingContext) {
        if (apiNamingContext == null) {
            return NoOpTransactionDelegate.UNKNOWN_BACKEND_PROPERTIES;
        }
        Map<String, String> identifyingProperties = new HashMap<>();
        String url = apiHttpNamingContextReflector.getURL(apiNamingContext);
        if (url != null) {
            identifyingProperties.put("api-exit", url);
        } else {
            identifyingProperties.put("api-exit", apiNamingContext.getDefaultName());
        }

        return identifyingProperties;
    }

    private HTTPHost getHttpHost(CustomExternalCallMarker marker) {
        HTTPHost httpHost;
        String id;
        // id is assigned inside the condition and only once the earlier null checks pass. The else
        // branch therefore always sees a non-empty id.
        if (marker == null || marker.getIdentifyingProps() == null || StringOperations.isEmpty(id = marker.getIdentifyingProps().get("api-exit"))) {
            httpHost = UNKNOWN_HTTPHOST;
        } else {
            httpHost = getHttpHost(id);
        }
        return httpHost;
    }

    private HTTPHost getHttpHost(String url) {
        HTTPHost httpHost;
        try {
            httpHost = HttpHostUtil.httpHostConstructor(new URL(url));
        } catch (Exception ex) {
            // Fall back to URI parsing, e.g. for schemes URL does not know
            try {
                httpHost = HttpHostUtil.httpHostConstructor(new URI(url));
            } catch (Exception ex2) {
                // A second failure of any kind, including a null url, ends in the sentinel. This
                // method therefore never propagates an Exception.
                httpHost = UNKNOWN_HTTPHOST;
            }
        }
        return httpHost;
    }
}
