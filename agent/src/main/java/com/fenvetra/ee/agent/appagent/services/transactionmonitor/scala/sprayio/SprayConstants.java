/*
 * Holds the spray class names, method names and getter chains that the sprayio interceptors match
 * and walk at runtime. The private constructor and `final` class keep it a holder of constants
 * only.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

final class SprayConstants {

    private SprayConstants() {

    }

    protected static final String HTTP_ENTRY_START_CLASS = "spray.routing.HttpServiceBase$class";
    protected static final String HTTP_ENTRY_START_METHOD = "runSealedRoute$1";

    protected static final String HTTP_ENTRY_COMPLETION_CLASS = "spray.routing.RequestContext$$anon$5";
    protected static final String HTTP_ENTRY_COMPLETION_METHOD = "marshalTo";

    /*Spray Client Request out interceptor spray.can.client.HttpHostConnectionSlot*/
    protected static final String SPRAY_CLIENT_CLASS = "spray.can.client.HttpHostConnectionSlot";
    /**
     * Both methods belong to `SPRAY_CLIENT_CLASS`, the outbound client connection slot.
     */
    protected static final String DISPATCH_METHOD = "dispatchToServer";
    protected static final String COMMANDER_METHOD = "dispatchToCommander";

    protected static final String SPRAY_ROUTING_REQUEST_CONTEXT = "spray.routing.RequestContext";
    protected static final String COMPLETE = "complete";

    /**
     * Getter chain walked from the anonymous `marshalTo` object, through its outer request
     * context, to the request; `SprayEntryCompletionInterceptor.getPayload` uses it.
     */
    protected static final String SPRAY_ENTRY_COMPLETION_REQUEST_GETTER_CHAIN = "this.$outer.request";
    protected static final String REQUEST_CONTEXT_GETTER_CHAIN = "request";
}
