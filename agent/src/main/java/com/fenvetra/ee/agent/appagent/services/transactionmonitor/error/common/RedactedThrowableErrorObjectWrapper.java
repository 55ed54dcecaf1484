/*
 * The throwable-flavoured counterpart of the message wrapper: summary, event summary and event
 * detail go through RedactedErrorUtil with this wrapper's filter set. Stack-trace messages are
 * redacted too, using the detail placeholder. They are produced only when the wrapped object is a
 * ThrowableErrorObject; otherwise the result is null. getSummaryForADD passes through unredacted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

import java.util.Set;

public class RedactedThrowableErrorObjectWrapper extends ThrowableErrorObjectWrapper {
    public static final String MASKED_ERROR_SUMMARY_MESSAGE = "Summary hidden due to sensitive information";
    public static final String MASKED_ERROR_EVENT_DETAIL_MESSAGE = "Details hidden due to sensitive information";
    /**
     * Shared by every getter; null means every redacting getter returns its wrapped value
     * unchanged.
     */
    private final Set<SensitiveMessageConfig> sensitiveMessageConfigs;

    public RedactedThrowableErrorObjectWrapper(IErrorObject errorObject, Set<SensitiveMessageConfig> configs) {
        super(errorObject);
        this.sensitiveMessageConfigs = configs;
    }

    @Override
    public String getSummary() {
        return RedactedErrorUtil.redactMessage (errorObject.getSummary(), MASKED_ERROR_SUMMARY_MESSAGE, sensitiveMessageConfigs);
    }

    /**
     * Skips redaction, unlike the other summary getters.
     */
    @Override
    public String getSummaryForADD() {
        return errorObject.getSummaryForADD();
    }

    @Override
    public String getEventSummary() {
        return RedactedErrorUtil.redactMessage (errorObject.getEventSummary(), MASKED_ERROR_SUMMARY_MESSAGE, sensitiveMessageConfigs);
    }

    @Override
    public String getEventDetail() {
        return RedactedErrorUtil.redactMessage (errorObject.getEventDetail(), MASKED_ERROR_EVENT_DETAIL_MESSAGE, sensitiveMessageConfigs);
    }

    /**
     * Only a ThrowableErrorObject exposes stack-trace messages, so any other wrapped type yields
     * null rather than a redacted string.
     */
    @Override
    public String getMessagesForStackTrace() {
        if (errorObject instanceof ThrowableErrorObject) {
            return RedactedErrorUtil.redactMessage(((ThrowableErrorObject) errorObject).getMessagesForStackTrace(), MASKED_ERROR_EVENT_DETAIL_MESSAGE, sensitiveMessageConfigs);
        } else {
            return null;
        }
    }
}
