package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

/**
 * The Reactive Streams types the async correlation rules instrument: the org.reactivestreams API
 * and its copy in the JDK (java.util.concurrent.Flow, Java 9+).
 */
public interface ReactiveStreamsConstants {

    /**
     * Both names are matched so that either API is covered. Flow$Publisher is the binary name of
     * the nested JDK interface, as class lookup expects.
     */
    String[] PUBLISHER_INTERFACES = {
            "org.reactivestreams.Publisher",
            "java.util.concurrent.Flow$Publisher"
    };

    String[] SUBSCRIBER_INTERFACES = {
            "org.reactivestreams.Subscriber",
            "java.util.concurrent.Flow$Subscriber"
    };
}
