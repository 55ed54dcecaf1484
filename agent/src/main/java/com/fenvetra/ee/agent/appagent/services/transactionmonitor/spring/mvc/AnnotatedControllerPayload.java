package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.mvc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;

/**
 * Handle annotation-based controller payload.
 */
public class AnnotatedControllerPayload extends BasicMatchPointPayload {
}
