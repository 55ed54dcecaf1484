/*
 * Holds Kafka class names, method names and labels as shared string constants. They fall into
 * three groups: producer-side names, consumer-side names (including older fetcher and iterator
 * classes), and bare accessor names for records and headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

public interface KafkaConstants {
  /**
   * These two lack the public modifier, but interface fields are implicitly public, static and
   * final, so they are as visible as the others.
   */
  static final String KAFKA_NAME = "Kafka";
  static final String KAFKA_BT_NAME = "Kafka_Poll";

  public static final String KAFKA_PRODUCER = "org.apache.kafka.clients.producer.KafkaProducer";
  public static final String SEND = "send";
  public static final String NEXT = "next";
  public static final String HAS_NEXT = "hasNext";
  public static final String PRODUCER_RECORD = "org.apache.kafka.clients.producer.ProducerRecord";
  public static final String PRODUCER_CALLBACK = "org.apache.kafka.clients.producer.Callback";
  public static final String ON_COMPLETION = "onCompletion";

  public static final String CONSUMER_RECORD = "org.apache.kafka.clients.consumer.ConsumerRecord";
  /**
   * "<init>" is the JVM's internal name for a constructor, so it lets constructors be named
   * wherever a method name is expected.
   */
  public static final String INIT = "<init>";
  public static final String KAFKA_CONSUMER = "org.apache.kafka.clients.consumer.KafkaConsumer";
  public static final String POLL = "poll";
  /**
   * Names containing "$" denote nested or anonymous classes, written in the binary form that
   * Class.getName returns.
   */
  public static final String DATA_GROUPED_BY_TOPIC = "kafka.api.FetchResponse$$anonfun$dataGroupedByTopic$1";
  public static final String APPLY = "apply";
  public static final String FETCH = "fetch";
  public static final String SIMPLE_CONSUMER = "kafka.consumer.SimpleConsumer";
  public static final String SIMPLE_CONSUMER_ENTRY_POINT = "kafka.javaapi.consumer.SimpleConsumer";
  public static final String ABSTRACT_FETCHER_THREAD_ENTRY_POINT = "kafka.server.AbstractFetcherThread";
  public static final String DO_WORK = "doWork";
  public static final String ABSTRACT_ITERATOR = "org.apache.kafka.common.utils.AbstractIterator";
  public static final String ABSTRACT_ITERATOR_IMPL = "org.apache.kafka.clients.consumer.ConsumerRecords$ConcatenatedIterable$1";
  public static final String CONSUMER_ITERATOR = "kafka.consumer.ConsumerIterator";
  public static final String ITERATOR_TEMPLATE = "kafka.utils.IteratorTemplate";

  /**
   * These accessor names carry no class prefix, so they apply to whichever record or header type
   * the caller pairs them with.
   */
  public static final String HEADERS = "headers";
  public static final String SIZE = "size";
  public static final String KEY = "key";
  public static final String VALUE = "value";
  public static final String GET = "get";
  public static final String ADD = "add";
  public static final String LAST_HEADER = "lastHeader";
}
