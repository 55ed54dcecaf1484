/*
 * Holds the ADDRegistrationInfo objects used for asynchronous exit calls. There is one fixed
 * instance per named client or library, each built by passing the same name string as its three
 * string arguments and null as the fourth. There is also a bounded map of SDK entries, created on
 * first request for each transformation id. Every fixed getter returns the same object on each
 * call, so callers share these instances for the life of the registry. The map holds at most 100
 * entries, and what happens beyond that bound is up to BoundedConcurrentHashMap.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped as a singleton, so the fixed infos and the SDK map are shared by all injection sites in a
 * component.
 */
@Singleton
public class AsyncExitADDRegInfoRegistry {

    /**
     * Each constant is used as the first three constructor arguments of its matching info below,
     * so renaming one changes all three values.
     */
    private static final String RIBBON_EXIT = "Ribbon_Exit";
    private static final String VERTX_EXIT = "Vertx_HTTP_Exit";
    private static final String SPRAY_EXIT = "Spray_HTTP_Exit";
    private static final String APACHE_ASYNC_EXIT = "Apache_Async_HTTP_Client";
    private static final String NING_EXIT = "Ning_HTTP_Exit";
    private static final String JETTY_EXIT = "Jetty_HTTP_Exit";
    private static final String AKKA_EXIT = "Akka_HTTP_Exit";
    private static final String JERSEY_EXIT = "Jersey_Exit";
    private static final String SDK_EXIT = "Sdk_Exit";
    private static final String WEBCLIENT_EXIT = "WebClient_Exit";
    private static final String OSB_EXIT = "OSB_Exit";
    private static final String JAVA11_EXIT = "Java11_Async_Client_Exit";
    private static final String MONGO_EXIT = "MongoDB_Async_Exit";
    private static final String MICRONAUT_EXIT = "Micronaut_Exit";
    private static final String OKHTTP_ASYNC_EXIT = "OkHttp_Async_Exit";
    private static final String NETTY_EXIT = "Netty_Exit";
    private static final String HTTP4S_Exit = "Http4s_Exit";
    private static final String GRPC_EXIT = "Grpc_Exit";
    private static final String COUCHBASE_EXIT = "Couchbase_Exit";
    private static final String WSO2_EXIT = "Wso2_Exit";
    private static final String DATASTAX_EXIT = "Datastax_Exit";

    /**
     * Empty injectable constructor; all state comes from the field initializers.
     */
    @Inject
    public AsyncExitADDRegInfoRegistry() {
    }

    /**
     * Built eagerly when the registry is constructed, never replaced, and returned as is by its
     * getter.
     */
    private final ADDRegistrationInfo ribbonADDRegInfo = new ADDRegistrationInfo(RIBBON_EXIT, RIBBON_EXIT, RIBBON_EXIT, null);
    private final ADDRegistrationInfo vertxHTTPADDRegInfo = new ADDRegistrationInfo(VERTX_EXIT, VERTX_EXIT, VERTX_EXIT, null);
    private final ADDRegistrationInfo sprayHTTPADDRegInfo = new ADDRegistrationInfo(SPRAY_EXIT, SPRAY_EXIT, SPRAY_EXIT, null);
    private final ADDRegistrationInfo apacheHTTPADDRegInfo = new ADDRegistrationInfo(APACHE_ASYNC_EXIT, APACHE_ASYNC_EXIT, APACHE_ASYNC_EXIT, null);
    private final ADDRegistrationInfo ningHTTPADDRegInfo = new ADDRegistrationInfo(NING_EXIT, NING_EXIT, NING_EXIT, null);
    private final ADDRegistrationInfo jettyHTTPADDRegInfo = new ADDRegistrationInfo(JETTY_EXIT, JETTY_EXIT, JETTY_EXIT, null);
    private final ADDRegistrationInfo akkaHTTPADDRegInfo = new ADDRegistrationInfo(AKKA_EXIT, AKKA_EXIT, AKKA_EXIT, null);
    private final ADDRegistrationInfo jerseyHTTPADDRegInfo = new ADDRegistrationInfo(JERSEY_EXIT, JERSEY_EXIT, JERSEY_EXIT, null);
    private final ADDRegistrationInfo sdkADDRegInfo = new ADDRegistrationInfo(SDK_EXIT, SDK_EXIT, SDK_EXIT, null);
    private final ADDRegistrationInfo webClientHTTPADDRegInfo = new ADDRegistrationInfo(WEBCLIENT_EXIT, WEBCLIENT_EXIT, WEBCLIENT_EXIT, null);
    private final ADDRegistrationInfo osbHTTPADDRegInfo = new ADDRegistrationInfo(OSB_EXIT, OSB_EXIT, OSB_EXIT, null);
    private final ADDRegistrationInfo java11AsyncClientADDRegInfo = new ADDRegistrationInfo(JAVA11_EXIT, JAVA11_EXIT, JAVA11_EXIT, null);
    private final ADDRegistrationInfo mongoADDRegInfo = new ADDRegistrationInfo(MONGO_EXIT, MONGO_EXIT, MONGO_EXIT, null);
    private final ADDRegistrationInfo micronautADDInfo = new ADDRegistrationInfo(MICRONAUT_EXIT,MICRONAUT_EXIT,MICRONAUT_EXIT,null);
    private final ADDRegistrationInfo okHttpADDRegInfo = new ADDRegistrationInfo(OKHTTP_ASYNC_EXIT, OKHTTP_ASYNC_EXIT, OKHTTP_ASYNC_EXIT, null);
    private final ADDRegistrationInfo nettyADDRegInfo = new ADDRegistrationInfo(NETTY_EXIT, NETTY_EXIT, NETTY_EXIT, null);
    private final ADDRegistrationInfo http4sADDRegInfo = new ADDRegistrationInfo(HTTP4S_Exit, HTTP4S_Exit, HTTP4S_Exit, null);
    private final ADDRegistrationInfo grpcADDRegInfo = new ADDRegistrationInfo(GRPC_EXIT,GRPC_EXIT, GRPC_EXIT, null);
    private final ADDRegistrationInfo couchbaseADDRegInfo = new ADDRegistrationInfo(COUCHBASE_EXIT, COUCHBASE_EXIT, COUCHBASE_EXIT, null);
    private final ADDRegistrationInfo wso2AddRegInfo = new ADDRegistrationInfo (WSO2_EXIT, WSO2_EXIT, WSO2_EXIT, null);
    private final ADDRegistrationInfo datastaxAddRegInfo = new ADDRegistrationInfo (DATASTAX_EXIT, DATASTAX_EXIT, DATASTAX_EXIT, null);

    /**
     * Prefix for the per-transformation SDK entries; only the first argument gets the
     * transformation id appended.
     */
    private static final String SDK_ASYNC_EXIT = "SDK_Async_Exit";

    /**
     * Keyed by transformation id with a bound of 100; the two string arguments are the labels the
     * bounded map is given.
     */
    private final BoundedConcurrentHashMap<Integer, ADDRegistrationInfo> sdkADDRegInfos = new BoundedConcurrentHashMap<Integer, ADDRegistrationInfo>(100, "TransactionMonitoringService", "async-sdk-add-registration-info-limit");

    public ADDRegistrationInfo getRibbonADDRegInfo() {
        return ribbonADDRegInfo;
    }

    public ADDRegistrationInfo getVertxHTTPADDRegInfo() {
        return vertxHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getSprayHTTPADDRegInfo() {
        return sprayHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getApacheHTTPADDRegInfo() {
        return apacheHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getNingHTTPADDRegInfo() {
        return ningHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getJettyHTTPADDRegInfo() {
        return jettyHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getAkkaHTTPADDRegInfo() {
        return akkaHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getJerseyHTTPADDRegInfo() {
        return jerseyHTTPADDRegInfo;
    }

    /**
     * Returns the single fixed "Sdk_Exit" info, which is separate from the per-transformation
     * entries made by getSDKADDRegInfo.
     */
    public ADDRegistrationInfo getSdkExitADDRegInfo() { return sdkADDRegInfo; }

    public ADDRegistrationInfo getWebClientHTTPADDRegInfo() {
        return webClientHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getOsbHTTPADDRegInfo() {
        return osbHTTPADDRegInfo;
    }

    public ADDRegistrationInfo getJava11AsyncClientADDRegInfo() {
        return java11AsyncClientADDRegInfo;
    }

    public ADDRegistrationInfo getMongoADDRegInfo() {
        return mongoADDRegInfo;
    }

    public ADDRegistrationInfo getMicronautADDInfo() { return  micronautADDInfo; }

    public ADDRegistrationInfo getOkHttpADDRegInfo() { return okHttpADDRegInfo; }

    public ADDRegistrationInfo getNettyADDRegInfo() { return nettyADDRegInfo; }

    public ADDRegistrationInfo getHttp4sADDRegInfo() {
        return http4sADDRegInfo;
    }

    public ADDRegistrationInfo getGrpcADDRegInfo() {
        return grpcADDRegInfo;
    }

    public ADDRegistrationInfo getCouchbaseADDRegInfo() {
        return couchbaseADDRegInfo;
    }

    public ADDRegistrationInfo getWso2AddRegInfo() {
        return wso2AddRegInfo;
    }

    public ADDRegistrationInfo getDatastaxAddRegInfo() { return datastaxAddRegInfo; }

    /**
     * Returns the cached entry for the id if there is one; otherwise it creates one, stores it and
     * returns what the map then holds. For example, id 42 gives an info whose first argument is
     * "SDK_Async_Exit42" and whose second and third are "SDK_Async_Exit".
     */
    public ADDRegistrationInfo getSDKADDRegInfo(int transformationId) {
        ADDRegistrationInfo sdkADDRegistrationInfo = sdkADDRegInfos.get(transformationId);
        if(sdkADDRegistrationInfo != null)
            return sdkADDRegistrationInfo;
        else {
            // The lookup and the put are separate map calls, so two threads that miss at the same
            // time may each put an entry, and the later put replaces the earlier one.
            sdkADDRegInfos.put(transformationId, new ADDRegistrationInfo(SDK_ASYNC_EXIT + transformationId, SDK_ASYNC_EXIT, SDK_ASYNC_EXIT, null));
            return sdkADDRegInfos.get(transformationId);
        }
    }
}
