package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;

/**
 * Per-thread store for the current Akka HTTP request and Marshal request,
 * so the request can be picked up again when the response completes.
 */
class AkkaHttpIntrospector {
    /**
     * Both slots are static, so all callers on a thread share one value per slot.
     */
    private static ClearableThreadLocal<Object> akkaHttpRequest = new ClearableThreadLocal<>();
    private static ClearableThreadLocal<Object> akkaMarshalRequest = new ClearableThreadLocal<>();

    static Object getAkkaMarshalRequest() {
        return akkaMarshalRequest.get();
    }

    static void setAkkaMarshalRequest(Object requestData) {
        akkaMarshalRequest.set(requestData);
    }

    /**
     * Callers must clear a slot after use, or a later request on the same thread could read a
     * stale value.
     */
    static void cleanupAkkaMarshalRequest() {
        akkaMarshalRequest.remove();
    }


    static Object getAkkaRequest() {
        return akkaHttpRequest.get();
    }

    static void setAkkaRequest(Object request) {
        akkaHttpRequest.set(request);
    }

    static void cleanupAkkaRequest() {
        akkaHttpRequest.remove();
    }

}
