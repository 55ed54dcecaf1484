/*
 * Static helpers that read Kafka topic, broker and partition data from client objects by
 * reflection, together with per-thread slots that carry values between interceptor calls on one
 * thread. Each slot has a setter, a getter and a cleanup method that removes the value; until
 * cleanup runs, the value stays visible to later calls on the same thread. Several is* methods
 * report only whether a slot holds anything, not what it holds. Reflection failures are absorbed
 * and logged, and null results are returned rather than exceptions.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KafkaIntrospector {

  /**
   * Per-thread map from topic name to a "host:port" broker string, read by getBrokerURLByTopic.
   */
  private static ClearableThreadLocal<Map<String, String>> topicBrokerURLMapTL = new ClearableThreadLocal<Map<String, String>>();
  private static ClearableThreadLocal<String> brokerUrl = new ClearableThreadLocal<String>();
  private static ClearableThreadLocal<Boolean> customConsumerMarkerEnabled = new ClearableThreadLocal<Boolean>();
  private static ClearableThreadLocal<Boolean> isSocketEventSet = new ClearableThreadLocal<Boolean>();

  private static ClearableThreadLocal<Set<TopicPartition>> topicPartitionSet = new ClearableThreadLocal<Set<TopicPartition>>();

  public static void setTopicBrokerMap(Map<String, String> topicBrokerMap) {
    topicBrokerURLMapTL.set(topicBrokerMap);
  }

  public static String getBrokerURLByTopic(String topic) {
    // Returns null when no map is set on this thread or the topic is empty; otherwise returns the
    // map lookup, which is null for an unknown topic.
    if (topicBrokerURLMapTL.get() != null && !StringOperations.isEmpty(topic)) {
      return topicBrokerURLMapTL.get().get(topic);
    } else {
      return null;
    }
  }

  public static boolean isTopicBrokerSet() {
    return topicBrokerURLMapTL.get() != null;
  }

  public static void cleanupTopicBrokerMap() {
    topicBrokerURLMapTL.remove();
  }

  /**
   * Resolves the broker URL ("host:port") for the given topic from the producer's cluster metadata.
   */
  public static String getBrokerURL(Object invokedObject, String topic, IADLogger logger) {
    String brokerURL = null;
    // Example: topic "orders" builds the chain
    // "metadata.cluster.availablePartitionsByTopic.get(orders).iterator().next().leader", which is
    // the leader node of the first available partition. Its host and port are joined as
    // "broker1:9092".
    if (invokedObject != null && !StringOperations.isEmpty(topic)) {
      Object leaderNode = ReflectionUtility
          .getSimpleGetterChainWithoutExceptionAndLogsRecursive(invokedObject,
              "metadata.cluster.availablePartitionsByTopic.get(" + topic + ").iterator().next().leader");
      if (leaderNode != null) {
        brokerURL = (String) ReflectionUtility
            .getSimpleGetterChainWithoutExceptionAndLogsRecursive(leaderNode,
                "host") + ":" + (Integer) ReflectionUtility
            .getSimpleGetterChainWithoutExceptionAndLogsRecursive(leaderNode,
                "port");
      }
      // Fall back to the first node known in the cluster metadata
      if (brokerURL == null) {
        // Reached only when no leader was found. It takes the first node in the cluster's
        // nodesById instead, so the address may belong to a broker that does not lead this topic.
        Object node = ReflectionUtility
            .invokeSimpleGetterRecursiveWithString(invokedObject, "metadata.cluster.nodesById.values().iterator().next()");
        if (node != null) {
          brokerURL = (String) ReflectionUtility
              .invokeSimpleGetterRecursiveWithString(node, "host") + ":" + (Integer) ReflectionUtility
              .invokeSimpleGetterRecursiveWithString(node, "port");
        }
      }
    }

    if (brokerURL == null) {
      // Logged only when both lookups produced nothing or the inputs were missing.
      logger.debugParams("Kafka 'broker url' is null for topic: {}", new Object[]{topic});
    }
    return brokerURL;

  }

  public static String getTopicForProducer(Object requestObject, IADLogger logger) {
    String topic = null;
    try {
      if (requestObject != null) {
        // The record's topic() is called reflectively. On ReflectionException the topic stays
        // null, and the error is logged only when the exception is not flagged as cached.
        topic = String.valueOf(ReflectionUtility.invokeMethod(requestObject, "topic"));
      }
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.error("Error occurred while introspecting 'topic'", e);
      }
    }
    return topic;
  }

  public static Set<TopicPartition> getTopicPartitionsForConsumer(Object invokedObject, IADLogger logger) {
    Set<TopicPartition> topicPartitions = new HashSet<TopicPartition>();
    // Even the null-consumer case stores an empty set, so getListOfTopicPartitionsForConsumer
    // always reflects the latest call on this thread.
    if (invokedObject == null) {
      topicPartitionSet.set(topicPartitions);
      return topicPartitions;
    }
    try {
      Collection topicPartitionCollection = (Collection) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "subscriptions.assignedPartitions");
      if (topicPartitionCollection != null) {
        // Copies the topic and partition fields of each assigned partition into a TopicPartition;
        // entries that lack either field are skipped.
        for (Object topicPartitionObject: topicPartitionCollection) {
          String topic = (String) ReflectionUtility.getField(topicPartitionObject, "topic");
          Integer partition = (Integer) ReflectionUtility.getField(topicPartitionObject, "partition");
          if (topic!= null && partition != null) {
            TopicPartition topicPartition = new TopicPartition(partition, topic);
            topicPartitions.add(topicPartition);
          }
        }
      }
    } catch (ReflectionException re) {
      if (!re.isCached()) {
        logger.error("Error occurred while introspecting 'topic-partitions' subscription from consumer");
      }
    }
    // After a reflection error, the partitions collected before the failure are stored and
    // returned.
    topicPartitionSet.set(topicPartitions);
    return topicPartitions;
  }



  public static String getTopicForV9Consumer(Object param, IADLogger logger) {
    String topic = null;
    if (param != null) {
      // Reads the getter chain "_1.topic" on the argument. A null result is logged at debug level
      // and null is returned.
      Object topicObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(param, "_1.topic");
      if(topicObj == null) {
        logger.debug("Topic object is null while introspecting 'topic'");
        return topic;
      }
      topic = String.valueOf(topicObj);
    }
    return topic;
  }

  public static String getBrokerUrl() {
    return brokerUrl.get();
  }

  public static void setBrokerUrl(String hName) {
    brokerUrl.set(hName);
  }

  public static void cleanupBrokerUrl() {
    brokerUrl.remove();
  }

  public static boolean isBrokerUrlSet() {
    return brokerUrl.get() != null;
  }

  public static boolean getCustomConsumerMarkerEnabled() {
    // A slot that was never set reads as false.
    Boolean result =  customConsumerMarkerEnabled.get();
    if(result == null) {
      return false;
    }
    return result.booleanValue();
  }

  public static void setCustomConsumerMarkerEnabled(boolean val) {
    customConsumerMarkerEnabled.set(val);
  }

  public static void cleanupCustomConsumerMarkerEnabled() {
    customConsumerMarkerEnabled.remove();
  }

  public static boolean isCustomConsumerMarkerEnabled() {
    // Unlike getCustomConsumerMarkerEnabled, this returns true whenever a value is stored, even if
    // that value is false.
    return customConsumerMarkerEnabled.get() != null;
  }

  public static List<TopicPartition> getListOfTopicPartitionsForConsumer() {
    if(topicPartitionSet.get() != null) {
      // Returns a new list, so callers can modify it without changing the stored set; if no set is
      // stored, an empty list is returned.
      return new ArrayList<TopicPartition>(topicPartitionSet.get());
    }
    return Collections.emptyList();
  }

  public static void cleanupTopicPartitionSet() {
    topicPartitionSet.remove();
  }

  public static boolean getIsSocketEventSet() {
    // A presence flag: it is only ever set to true, and cleanSocketEventsSetVariable clears it.
    return isSocketEventSet.get() != null;
  }


  public static void setIsSocketEventsSet() {
    isSocketEventSet.set(true);
  }

  public static void cleanSocketEventsSetVariable() {
    isSocketEventSet.remove();
  }
}
