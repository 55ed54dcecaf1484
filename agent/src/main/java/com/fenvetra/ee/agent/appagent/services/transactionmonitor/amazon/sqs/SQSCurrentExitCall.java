/*
 * Captures the queue URL of an SQS send from the first call parameter and takes the queue name
 * from the last path segment of that URL. A fixed fallback name is used when no name can be
 * derived. The resolver keys backends on the name, and snapshots show the URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class SQSCurrentExitCall extends CurrentExitCall {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SQSExitPointInterceptor");

    private String queueName;
    private String url;

    public SQSCurrentExitCall(Object[] paramValues,
            ASQSSendMessageExitInterceptor sqsSendMessageExitInterceptor) {
        super(sqsSendMessageExitInterceptor);

        try {
            // Reads the queueUrl field directly, so paramValues[0] must be the request object.
            url = (String.valueOf((Object) ReflectionUtility.getField(paramValues[0],
                    "queueUrl")));

            if (url != null) {
                // For example, a URL ending in /123/orders splits on slashes, and its last
                // segment, orders, becomes the queue name.
                String[] split = url.split("/");
                if (split.length != 0) {
                    queueName = split[split.length - 1];
                }
            }
        } catch (ReflectionException e) {
            // Errors flagged as cached are not logged again here.
            if (!e.isCached()) {
                logger.error("Error occurred while introspecting 'url' and/or 'queueName'", e);
            }
        }
        if (StringOperations.isEmpty(queueName)) {
            queueName = "AmazonSQS-UnknownQueueName";
        }
    }

    @Override
    public String getDetailString() {
        return url;
    }

    public String getQueueName() {
        return queueName;
    }
}
