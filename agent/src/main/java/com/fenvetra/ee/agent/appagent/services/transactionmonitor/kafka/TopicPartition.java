package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

/**
 * A Kafka topic and partition as the agent keeps them (the client's own class is not visible to
 * the agent). It is a value: the socket event of a consumer is registered under it and looked up
 * again with a new instance for the same topic and partition.
 */
public final class TopicPartition {

    private final int partition;
    private final String topic;

    public TopicPartition(int partition, String topic) {
        this.partition = partition;
        this.topic = topic;
    }

    public int getPartition() {
        return partition;
    }

    public String getTopic() {
        return topic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicPartition)) {
            return false;
        }
        TopicPartition that = (TopicPartition) o;
        // Two null topics count as equal.
        return partition == that.partition && (topic == null ? that.topic == null : topic.equals(that.topic));
    }

    @Override
    public int hashCode() {
        // For example, a null topic with partition 3 hashes to 3; equal values always give equal
        // hashes.
        return 31 * (topic == null ? 0 : topic.hashCode()) + partition;
    }

    @Override
    public String toString() {
        // Prints, for example, "orders-2"; a null topic prints "null-2".
        return topic + "-" + partition;
    }
}
