/*
 * Prepares per-call Kafka topic data in KafkaIntrospector's shared state around an intercepted
 * consumer method. On entry it clears the topic-to-broker map and the topic-partition set. It
 * fetches the consumer's topic partitions when socket visibility or the custom consumer marker is
 * on. With the marker on, it also looks up a broker URL per topic and stores the resulting map. On
 * exit it clears the map and the socket-events set, so this call's data does not carry over to the
 * next.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaMDCInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.KafkaMDCInterceptor");
    private static final String NAME = "com.fenvetra.KafkaMDCInterceptor";
    private static final String DESC = "exit.kafka.KafkaMDCInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.KafkaMDCInterceptor.ordinal();

    private NetVizSocketConfiguration netVizSocketConfiguration;

    @Inject
    public KafkaMDCInterceptor(NetVizSocketConfiguration netVizSocketConfiguration) {
        this.netVizSocketConfiguration = netVizSocketConfiguration;
    }
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Cleared first so that a map or set left behind by an earlier call is not reused.
        KafkaIntrospector.cleanupTopicBrokerMap();
        KafkaIntrospector.cleanupTopicPartitionSet();
        Map<String, String> topicBrokerURLMap = new HashMap<String, String>();
        // Stays empty unless the lookup below runs; that lookup may return null, hence the check
        // further down.
        Set<TopicPartition> topicPartitions = new HashSet<TopicPartition>();
        if(this.netVizSocketConfiguration.isEnabled() || KafkaIntrospector.isCustomConsumerMarkerEnabled()){
            topicPartitions = KafkaIntrospector.getTopicPartitionsForConsumer(invokedObject, logger);
        }
        if (KafkaIntrospector.isCustomConsumerMarkerEnabled()){
            if(topicPartitions!=null){
                for (TopicPartition topicPartition :topicPartitions) {
                    String topicName = topicPartition.getTopic();
                    String hostName = KafkaIntrospector.getBrokerURL(invokedObject, topicName,logger);
                    // Keeps one entry per topic: with partitions 0 and 1 of topic orders, the
                    // second lookup overwrites the first under the key orders.
                    topicBrokerURLMap.put(topicName, hostName);
                }
            }
            // Stored even when empty, replacing the map cleared above.
            KafkaIntrospector.setTopicBrokerMap(topicBrokerURLMap);
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        KafkaIntrospector.cleanupTopicBrokerMap();
        KafkaIntrospector.cleanSocketEventsSetVariable();
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * onMethodBeginTracked reads only invokedObject, so parameter values are not passed in.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    public boolean shouldCallOnMethodEnd(){
        return true;
    }
}
