/*
 * Records the local and remote endpoints of a Kafka consumer connection and links them to every
 * topic partition the consumer reads. On method begin it fetches the partitions from
 * KafkaIntrospector. If there are any and no socket event has been recorded yet, it walks the
 * invoked object's transportLayer field to its socket channel, builds an "entry" SocketEvent,
 * registers it per partition and sets the introspector flag. The end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetSocketAddress;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaConsumerSocketEventInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.KafkaConsumerSocketEventInterceptor");
    private static final String NAME = "com.fenvetra.KafkaConsumerSocketEventInterceptor";
    private static final String DESC = "entry.kafka.KafkaConsumerSocketEventInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaConsumerSocketEventInterceptor.ordinal();

    private final NetvizSocketEntryRegistry socketEntryRegistry;

    @Inject
    public KafkaConsumerSocketEventInterceptor(NetvizSocketEntryRegistry socketEntryRegistry) {
        this.socketEntryRegistry = socketEntryRegistry;
    }


    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        List<TopicPartition> topicPartitionList = KafkaIntrospector.getListOfTopicPartitionsForConsumer();
        // The flag makes capture happen once. An empty list records nothing and leaves the flag
        // unset, so a later call can try again.
        if (!topicPartitionList.isEmpty() && !KafkaIntrospector.getIsSocketEventSet()) {
            try {
                // This assumes invokedObject has a transportLayer field whose value offers
                // socketChannel(); any mismatch throws and is logged below.
                Object transportLayer = ReflectionUtility.getField(invokedObject, "transportLayer");
                Object socketChannel = ReflectionUtility.invokeMethod(transportLayer, "socketChannel");
                InetSocketAddress localAddress = (InetSocketAddress) ReflectionUtility.invokeMethod(socketChannel, "getLocalAddress");
                InetSocketAddress remoteAddress = (InetSocketAddress) ReflectionUtility.invokeMethod(socketChannel, "getRemoteAddress");
                // InetSocketAddress.getHostName may perform a reverse DNS lookup when the address
                // was built from a literal IP.
                SocketEvent socketEvent = new SocketEvent("entry", localAddress.getHostName(), localAddress.getPort(), remoteAddress.getHostName(), remoteAddress.getPort(),
                        KafkaConsumerSocketEventPayload.class.getName());
                logger.traceParams("Socket event captured for Kafka Consumer is :: {} ", socketEvent);
                // The same SocketEvent instance is shared by all partitions in the list.
                for (TopicPartition topicPartition : topicPartitionList) {
                    socketEntryRegistry.addSocketEventForEntry(topicPartition, socketEvent);
                }
                // The flag is set only after every partition is registered. If an exception
                // occurs, it stays unset and the next call retries.
                KafkaIntrospector.setIsSocketEventsSet();
            } catch (ReflectionException e) {
                logger.warn("Unable to capture socket events for kafka consumer.", e);
            } catch (Exception e) {
                logger.warn("Unable to capture socket events for kafka consumer.", e);
            }
            return null;
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * Returns false because onMethodBeginTracked never reads paramValues.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }
}
