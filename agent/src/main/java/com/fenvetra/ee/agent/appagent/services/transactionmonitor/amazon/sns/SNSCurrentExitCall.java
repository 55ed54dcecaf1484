/*
 * Captures the topic ARN of one SNS publish call by calling getTopicArn reflectively on the first
 * argument. The ARN serves both as the snapshot detail string and as the value the backend
 * resolver keys on. The field is set only in this constructor, and the fallback below keeps it
 * from being left null or empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class SNSCurrentExitCall extends CurrentExitCall {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SNSExitCall");

    private String topicArn;

    public SNSCurrentExitCall(Object[] paramValues, SNSExitInterceptor snsExitInterceptor) {
        super(snsExitInterceptor);

        Object requestObject = null;
        // With null or empty arguments, the request stays null and is still passed to the
        // reflective call.
        if (paramValues != null && paramValues.length > 0) {
            requestObject = paramValues[0];
        }

        try {
            Object arn = (Object) ReflectionUtility.invokeMethod(requestObject, "getTopicArn");
            // a missing ARN must fall through to the default below, not become "null"
            topicArn = arn != null ? String.valueOf(arn) : null;
        } catch (ReflectionException e) {
            // Failures flagged as cached are not logged again.
            if (!e.isCached()) {
                logger.error("Error occurred while introspecting 'getTopicArn()'", e);
            }
        }

        // Covers null and empty results alike: a request whose ARN is missing ends up with
        // topicArn "UnknownTopicArn".
        if(StringOperations.isEmpty(topicArn)) {
            topicArn = "UnknownTopicArn";
        }
    }

    @Override
    public String getDetailString() {
        return topicArn;
    }

    public String getTopicArn() {
        return topicArn;
    }
}
