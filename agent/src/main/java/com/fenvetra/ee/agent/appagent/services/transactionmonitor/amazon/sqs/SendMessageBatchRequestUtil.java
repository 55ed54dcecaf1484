/*
 * Writes one header into each entry of a send-batch request. It reads the entry list through the
 * reflective getEntries call and hands each entry to SendMessageRequestUtil.setHeader, which adds
 * the message attribute.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SendMessageBatchRequestUtil {

    private final SendMessageRequestUtil sendMessageRequestUtil;

    @Inject
    public SendMessageBatchRequestUtil(SendMessageRequestUtil sendMessageRequestUtil) {
        this.sendMessageRequestUtil = sendMessageRequestUtil;
    }

    public void setHeader(IADLogger logger, Object sendMessageBatchRequest, String headerName, String header) throws ReflectionException{

        // The result is cast to List. A null list is only logged, and an empty list leaves nothing
        // to change.
        List entries = (List) ReflectionUtility.invokeMethod(sendMessageBatchRequest,"getEntries");
        if (entries == null){
            logger.debug("Entry list is null");
            return;
        }
        for (Object entry : entries){
            // An entry whose class name differs from SendMessageRequest only triggers a debug line
            // in the util; the attribute is still added reflectively.
            sendMessageRequestUtil.setHeader(logger, entry, headerName, header);
        }
    }
}
