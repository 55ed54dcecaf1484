/*
 * Holds the exact class, method and field names, and the getter paths, that the Akka HTTP rule set
 * matches when picking which Akka HTTP and Scala runtime methods to instrument. The rule filters
 * compare these strings by equality, prefix or substring. Each class name must therefore match the
 * JVM binary name exactly, including the $ separators of Scala nested, anonymous and lambda
 * classes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AkkaHttpRuleApplierConstants {
    public static final String AKKA_HTTP_START_CLASS = "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1";
    public static final String AKKA_HTTP_MULTI_NODE_END_CLASS = "scala.concurrent.impl.Promise$DefaultPromise";
    public static final String COMPLETE_WITH = "completeWith";
    public static final String AKKA_HTTP_SINGLE_NODE_END_CLASS = "akka.http.scaladsl.server.RouteResult$Complete";
    /**
     * These two anonymous function class names differ only in the final $1 versus $2.
     * AkkaHttpRules matches each one by equality and sends both to the same response interceptor.
     */
    public static final String AKKA_HTTP_RESPONSE_COMPLETE_SCALA211_CLASS = "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1$$anonfun$apply$1";
    public static final String AKKA_HTTP_RESPONSE_COMPLETE_CLASS = "akka.http.scaladsl.server.Route$$anonfun$asyncHandler$1$$anonfun$apply$2";

    /**
     * "<init>" is the JVM name for constructors, so rules matching it fire when an instance is
     * created.
     */
    public static final String INIT = "<init>";
    public static final String AKKA_HTTP_APPLY_METHOD = "apply";
    public static final String AKKA_HTTP_REQUEST_CLASS = "akka.http.scaladsl.model.HttpRequest";
    public static final String AKKA_HTTP_CONNECTIONPOOL_SETTINGS_CLASS = "akka.http.scaladsl.settings.ConnectionPoolSettings";
    public static final String AKKA_HTTP_CONNECTION_CONTEXT_CLASS = "akka.http.scaladsl.ConnectionContext";
    public static final String AKKA_HTTP_LOGGING_ADAPTER_CLASS = "akka.event.LoggingAdapter";
    /**
     * Dot-separated member path read left to right from the intercepted object. Names such as f$4
     * and ctx$1 must be kept exactly as written.
     */
    public static final String AKKA_MULTI_NODE_GETTER_CHAIN = "value.head.onComplete.f$4.pf$2.k.ctx$1.request";

    public static final String AKKA_HTTP_EXT_CLASS = "akka.http.scaladsl.HttpExt";
    public static final String AKKA_HTTP_POOLMASTER_CLASS = "akka.http.impl.engine.client.PoolMaster";
    public static final String AKKA_HTTP_DISPATCH_REQUEST_METHOD = "dispatchRequest";

    /**
     * Both gateway method names are registered in AkkaHttpRules with identical parameter lists, so
     * whichever name the loaded HttpExt declares is instrumented.
     */
    public static final String AKKA_HTTP_GATEWAY_METHOD_211 = "akka$http$scaladsl$HttpExt$$sharedGateway";
    public static final String AKKA_HTTP_GATEWAY_METHOD_212 = "sharedGateway";

    public static final String THIS = "this";
    public static final String URI = "uri";
    public static final String PATH = "path";
    public static final String REQUEST = "request";

    public static final String AKKA_HTTP_RENDER_CLASS = "akka.http.impl.engine.rendering.HttpRequestRendererFactory";
    public static final String AKKA_HTTP_RENDER_METHOD = "renderToSource";

    /**
     * Ends in "$anon$" and is matched with CONTAINS, so anonymous classes with any trailing index
     * under it qualify.
     */
    public static final String AKKA_HTTP_POOLSLOT_CLASS = "akka.http.impl.engine.client.PoolSlot$SlotProcessor$$anon$1$$anon$";

    // akka http25
    public static final String AKKA_HTTP_CONNECTION_POOL_CLASS = "akka.http.impl.engine.client.pool.NewHostConnectionPool$HostConnectionPoolStage$$anon$1$SlotConnection";
    protected static final String[] AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_ARRAY = {"onPush", "onUpstreamFailure"};
    /**
     * Built once from the array. AkkaHttpRules passes it to every pool-slot and connection-slot
     * filter, which limits instrumentation to onPush and onUpstreamFailure.
     */
    protected static final Set<String> AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_SET = new HashSet<String>(Arrays.asList(AKKA_HTTP_POOLSLOT_CALLBACK_METHOD_ARRAY));
    /**
     * Ordered steps from the intercepted pool-slot object down to its request. The trailing comma
     * adds no element, so the array holds four steps.
     */
    protected static final String[] REQUEST_GETTER_LIST = {"$outer", "akka$http$impl$engine$client$PoolSlot$SlotProcessor$$anon$$inflightRequests", "getFirst()", "request",};
    /**
     * Four-step path for the Akka 2.5 connection slot class, ending at the same request member as
     * REQUEST_GETTER_LIST.
     */
    protected static final String[] REQUEST_GETTER_LIST_AKKA25 = {"_slot", "state()", "ongoingRequest", "request",};

    public static final String AKKA_HTTP_REQUEST_CONTEXT = "akka.http.scaladsl.server.RequestContextImpl";
    public static final String COMPLETE_METHOD = "complete";

    /**
     * Matched with STARTSWITH because generated lambda class names carry a varying suffix after
     * this prefix.
     */
    public static final String AKKA_HTTP_SCALA_212_START_CLASS_PREFIX = "akka.http.scaladsl.server.Route$$$Lambda";
    public static final String AKKA_HTTP_SCALA_212_RESPONSE_CLASS_PREFIX = "akka.http.scaladsl.util.FastFuture$$$Lambda$";
    public static final String SCALA_CALLBACK_RUNNABLE_CLASS = "scala.concurrent.impl.CallbackRunnable";
    public static final String RUN_METHOD = "run";
    public static final String AKKA_HTTP_MARSHAL_CLASS = "akka.http.scaladsl.marshalling.Marshal";
    public static final String AKKA_HTTP_FULFILLED_FUTURE_CLASS_SUFFIX = "FastFuture$FulfilledFuture";
    public static final String AKKA_HTTP_TO_RESPONSE_FOR_METHOD = "toResponseFor";
    public static final String AKKA_HTTP_MARSHAL_VALUE_FIELD = "value";
    public static final String COMPLETED_FUTURE_VALUE_FIELD = "a";
    public static final String SCALA_CALLBACK_RESPONSE_GETTER = "value.value";

}
