/*
 * Records, for one Kafka exit call, the topic and the broker address the call targets. The
 * constructors read these values from the call arguments, from reflection on the client, or from
 * the per-thread values held by KafkaIntrospector, depending on the interceptor type. Both fields
 * fall back to fixed placeholders when empty, so the getters never return null for them. getHost
 * and getPort split the broker address on a colon for socket reporting, and the cache key joins
 * vendor, topic and broker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class KafkaCurrentExitCall extends AGenericTypeCurrentExitCall implements
    ISocketInfoExitCall {

  private static final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.tm.KafkaExitCall");
  private final String topic;
  private final String brokerURL;

  protected final static String vendor = "Apache";
  private final String UNKNOWN_TOPIC = "UnknownTopic";
  private final String UNKNOWN_URL = "UnknownBrokerURL";

  public KafkaCurrentExitCall(Object invokedObject, Object[] paramValues,
      AKafkaExitInterceptor kafkaExitInterceptor) {
    super(kafkaExitInterceptor);
    String topicTmp = null;
    String brokerURLTmp = null;

    // The interceptor checks run in order and the first match wins; if none match, both values
    // stay null and become the placeholders below.
    if (kafkaExitInterceptor instanceof KafkaProducerExitInterceptor) {
      Object requestObject = null;
      if (paramValues != null && paramValues.length > 0) {
        requestObject = paramValues[0];
      }
      topicTmp = KafkaIntrospector.getTopicForProducer(requestObject, logger);
      brokerURLTmp = KafkaIntrospector.getBrokerURL(invokedObject, topicTmp, logger);
    } else if (kafkaExitInterceptor instanceof KafkaConsumerV9LowLevelExitInterceptor) {
      // The topic comes from the first argument, but the broker comes from the per-thread value
      // that an earlier setBrokerUrl call on this thread must have stored.
      topicTmp = KafkaIntrospector.getTopicForV9Consumer(paramValues[0], logger);
      brokerURLTmp = KafkaIntrospector.getBrokerUrl();

    } else if (kafkaExitInterceptor instanceof KafkaConsumerExitInterceptor) {
      if (paramValues != null && paramValues.length > 0) {
        // This cast assumes the first argument is a String; any other type throws
        // ClassCastException.
        topicTmp = (String) paramValues[0];
      }
      // Returns null when this thread has no topic map or the topic is empty, and that null then
      // becomes the placeholder.
      brokerURLTmp = KafkaIntrospector.getBrokerURLByTopic(topicTmp);
    }

    // If the Topic and broker URL can't be fetched, then output as "Unknown"
    if (!StringOperations.isEmpty(topicTmp)) {
      topic = topicTmp;
    } else {
      topic = UNKNOWN_TOPIC;
    }
    if (!StringOperations.isEmpty(brokerURLTmp)) {
      this.brokerURL = brokerURLTmp;
    } else {
      this.brokerURL = UNKNOWN_URL;
    }
  }

  /**
   * Constructor for entry/exit interceptors that treats the first argument as the topic name and
   * resolves the broker from the thread's topic map.
   */
  public KafkaCurrentExitCall(Object[] paramValues, AKafkaEntryExitInterceptor kafkaExitInterceptor) {
    super(kafkaExitInterceptor);
    String topicTmp = null;
    String brokerURLTmp = null;

    if (paramValues != null && paramValues.length > 0) {
      topicTmp = (String) paramValues[0];
    }

    brokerURLTmp = KafkaIntrospector.getBrokerURLByTopic(topicTmp);
    // If the Topic and broker URL can't be fetched, then output as "Unknown"
    topic = StringOperations.isEmpty(topicTmp) ? UNKNOWN_TOPIC : topicTmp;
    brokerURL = StringOperations.isEmpty(brokerURLTmp) ? UNKNOWN_URL : brokerURLTmp;
  }
  public String getTopicName() {
    return topic;
  }

  public String getVendor() {
    return "Apache";
  }

  public String getBrokerURL() {
    return brokerURL;
  }

  @Override
  public String getHost() {
    // Example: "broker1:9092" splits into two parts, so this returns "broker1". The placeholder
    // "UnknownBrokerURL" has no colon and returns null, and so does an address with more than one
    // colon.
    if (brokerURL != null) {
      String[] brokerURLSplit = brokerURL.split(":");
      if (brokerURLSplit.length == 2) {
      logger.debug("Complete Broker URL is " + brokerURL);
        return brokerURLSplit[0];
      }
    } else {
      logger.debug("Broker URL is null");
    }
    return null;
  }

  @Override
  public String getPort() {
    // Uses the same two-part rule as getHost, so "broker1:9092" gives "9092", and any other shape
    // gives null.
    if (brokerURL != null) {
      String[] brokerURLSplit = brokerURL.split(":");
      if (brokerURLSplit.length == 2) {
        return brokerURLSplit[1];
      }
    }
    return null;
  }

  @Override
  public String getDetailString() {
    return topic;
  }

  @Override
  public String getOldFashionedCacheKey(Object invokedObject) {
    // invokedObject is ignored. Example: "Apache" + "orders" + "broker1:9092" gives
    // "Apacheordersbroker1:9092", so calls with the same topic and broker share a key.
    return vendor + topic + brokerURL;
  }

  protected IADLogger getLogger() {
    return logger;
  }

}
