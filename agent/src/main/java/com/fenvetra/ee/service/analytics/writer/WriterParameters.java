/*
 * Holds the fixed tuning values for the analytics writer. These cover the buffer pool and
 * thread-local buffer limits, the unflushed-queue lengths for regular, agentless and auto-data
 * input, the task counts, a message size cap and an input poll interval. The nested Builder fills
 * each field when it is created by reading a system property through SystemUtils.getProperty,
 * falling back to the matching DEFAULT constant. Callers may then override some fields before
 * end() hands every value to the constructor. The constructor rejects task counts below 1 and a
 * negative message size, and toString prints each value beside the property that sets it.
 */
package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.util.system.SystemUtils;

public class WriterParameters {

    static final int MB_IN_BYTES = 1048576;

    // Buffer pool size
    public static final String PROP_MAX_POOLED_BUFFERS = "appdynamics.analytics.bufferPool.maxCount";

    // Max size (length) of thread-local character buffer to buffer event messages
    public static final String PROP_MAX_TLS_CHAR_BUFFER_LENGTH = "appdynamics.analytics.tlsCharBuffer.maxLength";

    // Queue length to hold messages before they are flushed
    public static final String PROP_MAX_UNFLUSHED_QUEUE_LENGTH = "appdynamics.analytics.unflushedQueue.maxLength";

    // Queue length to hold messages before they are flushed from the agent-less injection
    public static final String PROP_AGENTLESS_MAX_UNFLUSHED_QUEUE_LENGTH = "appdynamics.analytics.agentless.unflushedQueue.maxLength";

    // Queue length to hold messages before they are flushed for auto data
    public static final String PROP_AUTODATA_MAX_UNFLUSHED_QUEUE_LENGTH = "appdynamics.analytics.autodata.unflushedQueue.maxLength";

    // Number of threads writing to the sinks
    public static final String PROP_NUM_OF_SINK_WRITER_TASKS = "appdynamics.analytics.numOfSinkWriterTasks";

    // Number of threads for the agentless data flushed to the sinks
    public static final String PROP_AGENTLESS_NUM_OF_SINK_WRITER_TASKS = "appdynamics.analytics.agentless.numOfSinkWriterTasks";

    /**
     * Task counts for publishing and transforming auto data; the constructor throws unless each
     * resolves to at least 1.
     */
    public static final String PROP_NUM_OF_AUTO_DATA_PUBLISH_TASKS = "appdynamics.analytics.numOfAutoDataPublishTasks";
    public static final String PROP_NUM_OF_AUTO_DATA_TRANSFORM_TASKS = "appdynamics.analytics.numOfAutoDataTransformTasks";

    /**
     * Parsed as an int, so the cap is in bytes; 0 is accepted and only negative values are
     * rejected.
     */
    public static final String PROP_MAX_MESSAGE_SIZE_BYTES = "appdynamics.analytics.message.maxSizeBytes";

    // Defaults
    public static final int DEFAULT_SIZE_BUFFER_BYTES = 4096;
    /**
     * Each default is turned into a string by a Builder read method and passed to
     * SystemUtils.getProperty as the fallback, so an unset property yields exactly these numbers.
     */
    public static final int DEFAULT_MAX_POOLED_BUFFERS = 65536;

    public static final int DEFAULT_MAX_TLS_STRINGBUILDER_LENGTH = 65536;

    public static final int DEFAULT_MAX_UNFLUSHED_INPUTS_IN_QUEUE = 128;
    public static final int DEFAULT_AGENTLESS_MAX_UNFLUSHED_INPUTS_IN_QUEUE = 256;

    public static final int DEFAULT_AUTODATA_MAX_UNFLUSHED_INTPUTS_IN_QUEUE = 128;

    /**
     * No property backs the poll interval; the Builder starts from this value and only
     * setInputPollMillis changes it.
     */
    public static final int DEFAULT_INPUT_POLL_MILLIS = 10000;

    public static final int DEFAULT_NUM_OF_SINK_WRITERS = 2;
    // Agentless defaults to double the number of sink writers
    public static final int DEFAULT_AGENTLESS_NUM_OF_SINK_WRITERS = 4;
    public static final int DEFAULT_NUM_OF_AUTO_DATA_PUBLISHERS = 1;
    public static final int DEFAULT_NUM_OF_AUTO_DATA_TRANSFORMERS = 1;
    /**
     * 100 * 1024 gives 102400 bytes.
     */
    public static final int DEFAULT_MAX_MESSAGE_SIZE_BYTES = 100 * 1024;

    /**
     * All fields are final and set once in the constructor, so an instance never changes after it
     * is built.
     */
    final int maxPooledBuffers;
    final int maxTlsCharBufferLength;
    final int maxUnflushedInputsInQ;
    final int agentlessMaxUnflusedInputsInQ;
    final int autoDataMaxUnflushedInputsInQ;
    final int numOfSinkWriterTasks;
    final int agentlessNumOfSinkWriterTasks;
    final int numOfAutoDataPublishTasks;
    final int numOfAutoDataTransformTasks;
    final int maxMessageSizeBytes;

    /**
     * The one long field; the constructor takes it as its sixth argument, between the queue
     * lengths and the task counts.
     */
    final long inputPollMillis;

    public WriterParameters(int maxPooledBuffers, int maxTlsCharBufferLength, int maxUnflushedInputsInQ,
                            int agentlessMaxUnflusedInputsInQ, int autoDataMaxUnflushedInputsInQ, long inputPollMillis, int numOfSinkWriterTasks, int agentlessNumOfSinkWriterTasks,
                            int maxMessageSizeBytes, int numOfAutoDataPublishTasks, int numOfAutoDataTransformTasks) {
        // Only the sink writer count, message size, publish count and transform count are checked;
        // queue lengths, pool sizes, the agentless task count and the poll interval are stored as
        // given. For example, a sink writer count of 0 throws with "Invalid value [0] for
        // numOfSinkWriterTasks".
        if (numOfSinkWriterTasks < 1) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value [%s] for numOfSinkWriterTasks, the value must be greater than or equal to 1",
                    numOfSinkWriterTasks));
        }
        // Unlike the task counts, zero passes this check because the bound is "less than 0".
        if (maxMessageSizeBytes < 0) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value [%s] for maxMessageSizeBytes, the value must be greater than or equal to 0",
                    maxMessageSizeBytes));
        }
        if (numOfAutoDataPublishTasks < 1) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value [%s] for numOfAutoDataPublishTasks, the value must be greater than or equal to 1",
                    numOfAutoDataPublishTasks));
        }
        if (numOfAutoDataTransformTasks < 1) {
            throw new IllegalArgumentException(String.format(
                    "Invalid value [%s] for numOfAutoDataTransformTasks, the value must be greater than or equal to 1",
                    numOfAutoDataTransformTasks));
        }

        // Assignment starts only after every check has passed, so a rejected argument throws
        // before any field is set.
        this.maxPooledBuffers = maxPooledBuffers;
        this.maxTlsCharBufferLength = maxTlsCharBufferLength;
        this.maxUnflushedInputsInQ = maxUnflushedInputsInQ;
        this.agentlessMaxUnflusedInputsInQ = agentlessMaxUnflusedInputsInQ;
        this.autoDataMaxUnflushedInputsInQ = autoDataMaxUnflushedInputsInQ;
        this.inputPollMillis = inputPollMillis;
        this.numOfSinkWriterTasks = numOfSinkWriterTasks;
        this.agentlessNumOfSinkWriterTasks = agentlessNumOfSinkWriterTasks;
        this.maxMessageSizeBytes = maxMessageSizeBytes;
        this.numOfAutoDataPublishTasks = numOfAutoDataPublishTasks;
        this.numOfAutoDataTransformTasks = numOfAutoDataTransformTasks;
    }

    public int getMaxPooledBuffers() {
        return this.maxPooledBuffers;
    }

    public int getMaxTlsCharBufferLength() {
        return this.maxTlsCharBufferLength;
    }

    public int getMaxUnflushedInputsInQ() {
        return this.maxUnflushedInputsInQ;
    }

    public int getAgentlessMaxUnflushedInputsInQ() {
        return this.agentlessMaxUnflusedInputsInQ;
    }

    public int getAutoDataMaxUnflushedInputsInQ() {
        return this.autoDataMaxUnflushedInputsInQ;
    }

    public int getNumOfSinkWriterTasks() {
        return this.numOfSinkWriterTasks;
    }

    public int getAgentlessNumOfSinkWriterTasks() {
        return this.agentlessNumOfSinkWriterTasks;
    }

    public int getMaxMessageSizeBytes() {
        return this.maxMessageSizeBytes;
    }

    /**
     * Returned as long to match the field, unlike the int getters.
     */
    public long getInputPollMillis() {
        return this.inputPollMillis;
    }

    public int getNumOfAutoDataPublishTasks() {
        return numOfAutoDataPublishTasks;
    }

    public int getNumOfAutoDataTransformTasks() {
        return numOfAutoDataTransformTasks;
    }

    @Override
    public String toString() {

        // Builds "value (property), " for each field in a fixed order. With defaults it starts
        // "65536 (appdynamics.analytics.bufferPool.maxCount), 65536
        // (appdynamics.analytics.tlsCharBuffer.maxLength), ...". The poll interval has no
        // property, so its entry is labelled with the literal text inputPollMillis and closes the
        // string without a trailing comma.
        StringBuilder sb = new StringBuilder();

        sb.append(this.maxPooledBuffers)
                .append(" (").append(PROP_MAX_POOLED_BUFFERS).append("), ")
                .append(this.maxTlsCharBufferLength)
                .append(" (").append(PROP_MAX_TLS_CHAR_BUFFER_LENGTH).append("), ")
                .append(this.maxUnflushedInputsInQ)
                .append(" (").append(PROP_MAX_UNFLUSHED_QUEUE_LENGTH).append("), ")
                .append(this.agentlessMaxUnflusedInputsInQ)
                .append(" (").append(PROP_AGENTLESS_MAX_UNFLUSHED_QUEUE_LENGTH).append("), ")
                .append(this.autoDataMaxUnflushedInputsInQ)
                .append(" (").append(PROP_AUTODATA_MAX_UNFLUSHED_QUEUE_LENGTH).append("), ")
                .append(this.numOfSinkWriterTasks)
                .append(" (").append(PROP_NUM_OF_SINK_WRITER_TASKS).append("), ")
                .append(this.agentlessNumOfSinkWriterTasks)
                .append(" (").append(PROP_AGENTLESS_NUM_OF_SINK_WRITER_TASKS).append("), ")
                .append(this.numOfAutoDataPublishTasks)
                .append(" (").append(PROP_NUM_OF_AUTO_DATA_PUBLISH_TASKS).append("), ")
                .append(this.numOfAutoDataTransformTasks)
                .append(" (").append(PROP_NUM_OF_AUTO_DATA_TRANSFORM_TASKS).append("), ")
                .append(this.maxMessageSizeBytes)
                .append(" (").append(PROP_MAX_MESSAGE_SIZE_BYTES).append("), ")
                .append(this.inputPollMillis).append(" (")
                .append("inputPollMillis").append(")");

        return sb.toString();
    }

    /**
     * Field initializers run each time a Builder is created, so every start() call reads the
     * system properties afresh; a property changed between two builds affects only the later
     * builder.
     */
    public static class Builder {

        int maxPooledBuffers = readMaxPooledBuffers();
        int maxTlsCharBufferLength = readMaxTlsCharBufferLength();
        int maxUnflushedInputsInQ = readMaxUnflushedQueueLength();
        int agentlessMaxUnflusedInputsInQ = readAgentlessMaxUnflushedQueueLength();
        int autoDataMaxUnflushedInputsInQ = readAutoDataMaxUnflushedQueueLength();
        /**
         * Reads the sink writer property; end() passes this value as the constructor's
         * numOfSinkWriterTasks argument.
         */
        int numOfSyncWriterTasks = readNumOfSyncWriterTasks();
        int agentlessNumOfSinkWriterTasks = readAgentlessNumOfSinkWriterTasks();
        int numOfAutoDataPublishTasks = readNumOfAutoDataPublishTasks();
        int numOfAutoDataTransformTasks = readNumOfAutoDataTransformTasks();
        int maxMessageSizeBytes = readMaxMessageSizeBytes();
        /**
         * The poll interval is the only field not read from a property.
         */
        long inputPollMillis = DEFAULT_INPUT_POLL_MILLIS;

        /**
         * Private, so start() is the only way to obtain a Builder.
         */
        private Builder() {
        }

        /**
         * Each read method fetches the property as text with the default's string as fallback and
         * parses it with Integer.parseInt. Non-numeric or out-of-range text throws
         * NumberFormatException from the field initializer, which makes start() fail. No range
         * check happens here; the constructor applies its checks only at end().
         */
        static int readMaxPooledBuffers() {

            String s = SystemUtils.getProperty(PROP_MAX_POOLED_BUFFERS, String.valueOf(DEFAULT_MAX_POOLED_BUFFERS));

            return Integer.parseInt(s);
        }

        static int readMaxTlsCharBufferLength() {

            String s = SystemUtils.getProperty(PROP_MAX_TLS_CHAR_BUFFER_LENGTH,
                    String.valueOf(DEFAULT_MAX_TLS_STRINGBUILDER_LENGTH));

            return Integer.parseInt(s);
        }

        static int readMaxUnflushedQueueLength() {

            String s = SystemUtils.getProperty(PROP_MAX_UNFLUSHED_QUEUE_LENGTH,
                    String.valueOf(DEFAULT_MAX_UNFLUSHED_INPUTS_IN_QUEUE));

            return Integer.parseInt(s);
        }

        /**
         * Agentless queue length has no setter, so this property or its default of 256 is the only
         * source.
         */
        static int readAgentlessMaxUnflushedQueueLength() {

            String queueLength = SystemUtils.getProperty(PROP_AGENTLESS_MAX_UNFLUSHED_QUEUE_LENGTH,
                    String.valueOf(DEFAULT_AGENTLESS_MAX_UNFLUSHED_INPUTS_IN_QUEUE));

            return Integer.parseInt(queueLength);
        }

        /**
         * Auto-data queue length has no setter, so this property or its default of 128 is the only
         * source.
         */
        static int readAutoDataMaxUnflushedQueueLength() {

            String queueLength = SystemUtils.getProperty(PROP_AUTODATA_MAX_UNFLUSHED_QUEUE_LENGTH,
                    String.valueOf(DEFAULT_AUTODATA_MAX_UNFLUSHED_INTPUTS_IN_QUEUE));

            return Integer.parseInt(queueLength);
        }

        static int readNumOfSyncWriterTasks() {

            String s = SystemUtils.getProperty(PROP_NUM_OF_SINK_WRITER_TASKS,
                    String.valueOf(DEFAULT_NUM_OF_SINK_WRITERS));

            return Integer.parseInt(s);
        }


        /**
         * The agentless task count has no setter and no constructor check, so a property value of
         * 0 or below reaches the built object unchanged.
         */
        static int readAgentlessNumOfSinkWriterTasks() {

            String tasks = SystemUtils.getProperty(PROP_AGENTLESS_NUM_OF_SINK_WRITER_TASKS,
                    String.valueOf(DEFAULT_AGENTLESS_NUM_OF_SINK_WRITERS));

            return Integer.parseInt(tasks);
        }

        /**
         * Publish and transform counts come only from properties. A property value below 1 makes
         * end() throw.
         */
        static int readNumOfAutoDataPublishTasks() {

            String sinks = SystemUtils.getProperty(PROP_NUM_OF_AUTO_DATA_PUBLISH_TASKS,
                    String.valueOf(DEFAULT_NUM_OF_AUTO_DATA_PUBLISHERS));

            return Integer.parseInt(sinks);
        }

        static int readNumOfAutoDataTransformTasks() {

            String transforms = SystemUtils.getProperty(PROP_NUM_OF_AUTO_DATA_TRANSFORM_TASKS,
                    String.valueOf(DEFAULT_NUM_OF_AUTO_DATA_TRANSFORMERS));

            return Integer.parseInt(transforms);
        }

        static int readMaxMessageSizeBytes() {

            String s = SystemUtils.getProperty(PROP_MAX_MESSAGE_SIZE_BYTES,
                                               String.valueOf(DEFAULT_MAX_MESSAGE_SIZE_BYTES));

            return Integer.parseInt(s);
        }

        /**
         * Returns a new Builder whose fields already hold property or default values, so end() can
         * be called directly for a fully configured instance.
         */
        public static Builder start() {
            return new Builder();
        }

        /**
         * Setters overwrite the property-derived value and return this for chaining; six fields
         * have setters, and the rest keep what their properties gave.
         */
        public Builder setMaxPooledBuffers(int maxPooledBuffers) {
            this.maxPooledBuffers = maxPooledBuffers;
            return this;
        }

        public Builder setMaxTlsCharBufferLength(int maxTlsCharBufferLength) {
            this.maxTlsCharBufferLength = maxTlsCharBufferLength;
            return this;
        }

        public Builder setMaxUnflushedInputsInQ(int maxUnflushedInputsInQ) {
            this.maxUnflushedInputsInQ = maxUnflushedInputsInQ;
            return this;
        }

        /**
         * The value is not checked until end(); for example, setting 0 here makes end() throw
         * IllegalArgumentException.
         */
        public Builder setNumOfSyncWriterTasks(int numOfSyncWriterTasks) {
            this.numOfSyncWriterTasks = numOfSyncWriterTasks;
            return this;
        }

        /**
         * Any long is accepted, including zero or negative, because the constructor does not check
         * it.
         */
        public Builder setInputPollMillis(long inputPollMillis) {
            this.inputPollMillis = inputPollMillis;
            return this;
        }

        public Builder setMaxMessageSizeBytes(int maxMessageSizeBytes) {
            this.maxMessageSizeBytes = maxMessageSizeBytes;
            return this;
        }

        /**
         * Arguments must follow the constructor's order: three queue lengths, then the poll
         * interval, then the two sink task counts, message size, publish count and transform
         * count. Most are ints, so swapped arguments would still compile. Each call builds a new
         * instance from the current field values, so one Builder can be ended more than once.
         */
        public WriterParameters end() {

            return new WriterParameters(
                    this.maxPooledBuffers,
                    this.maxTlsCharBufferLength,
                    this.maxUnflushedInputsInQ,
                    this.agentlessMaxUnflusedInputsInQ,
                    this.autoDataMaxUnflushedInputsInQ,
                    this.inputPollMillis,
                    this.numOfSyncWriterTasks,
                    this.agentlessNumOfSinkWriterTasks,
                    this.maxMessageSizeBytes,
                    this.numOfAutoDataPublishTasks,
                    this.numOfAutoDataTransformTasks);
        }
    }
}
