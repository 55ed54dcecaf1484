/*
 * Holds, as plain strings, the fully qualified names of SQS client classes, operation method names
 * and request and result model classes, from both the com.amazonaws SDK and the
 * software.amazon.awssdk SDK, plus CompletableFuture.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

/**
 * Every member is a static final String compile-time constant, so Java inlines the values into the
 * classes that reference them, and changing one requires recompiling those classes too.
 */
public class SQSRuleConstants {

    // com.amazonaws.services.sqs.AmazonSQSClient
    public static final String AMAZON_SQSCLIENT =
            "com.amazonaws.services.sqs.AmazonSQSClient";

    // sendMessage
    public static final String SEND_MESSAGE = "sendMessage";

    //com.amazonaws.services.sqs.model.SendMessageRequest
    public static final String SEND_MESSAGE_REQUEST =
            "com.amazonaws.services.sqs.model.SendMessageRequest";

    // com.amazonaws.services.sqs.model.SendMessageResult
    public static final String SEND_MESSAGE_RESULT =
            "com.amazonaws.services.sqs.model.SendMessageResult";

    // sendMessageBatch
    public static final String SEND_MESSAGE_BATCH = "sendMessageBatch";

    //com.amazonaws.services.sqs.model.SendMessageBatchRequest
    public static final String SEND_MESSAGE_BATCH_REQUEST =
            "com.amazonaws.services.sqs.model.SendMessageBatchRequest";

    // com.amazonaws.services.sqs.model.SendMessageBatchResult
    public static final String SEND_MESSAGE_BATCH_RESULT =
            "com.amazonaws.services.sqs.model.SendMessageBatchResult";

    /**
     * Unlike its neighbours this is a method name, not a class name, shared by the receive
     * operation's request and result types below.
     */
    public static final String RECEIVE_MESSAGE = "receiveMessage";

    public static final String RECEIVE_MESSAGE_RESULT =
            "com.amazonaws.services.sqs.model.ReceiveMessageResult";

    public static final String RECEIVE_MESSAGE_REQUEST =
            "com.amazonaws.services.sqs.model.ReceiveMessageRequest";

    // SQS 2
    public static final String DEFAULT_SQS_2_CLIENT =
            "software.amazon.awssdk.services.sqs.DefaultSqsClient";

    /**
     * Asynchronous variant of the client above; its operations return futures rather than
     * responses directly.
     */
    public static final String DEFAULT_SQS_2_ASYNC_CLIENT =
            "software.amazon.awssdk.services.sqs.DefaultSqsAsyncClient";

    /**
     * Model names in this SDK end in Response rather than the Result suffix used above.
     */
    public static final String SQS_2_SEND_MESSAGE_REQUEST =
            "software.amazon.awssdk.services.sqs.model.SendMessageRequest";

    public static final String SQS_2_SEND_MESSAGE_RESPONSE =
            "software.amazon.awssdk.services.sqs.model.SendMessageResponse";

    public static final String SQS_2_SEND_MESSAGE_BATCH_REQUEST =
            "software.amazon.awssdk.services.sqs.model.SendMessageBatchRequest";

    public static final String SQS_2_SEND_MESSAGE_BATCH_RESPONSE =
            "software.amazon.awssdk.services.sqs.model.SendMessageBatchResponse";

    public static final String SQS_2_RECEIVE_MESSAGE_REQUEST =
            "software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest";

    public static final String SQS_2_RECEIVE_MESSAGE_RESPONSE =
            "software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse";

    /**
     * Type in which the asynchronous client's operations deliver their responses.
     */
    public static final String COMPLETABLE_FUTURE = "java.util.concurrent.CompletableFuture";
}
