/*
 * Wraps an error object so that its summary, event summary and event detail pass through
 * RedactedErrorUtil with this wrapper's filter set. Summaries fall back to the summary placeholder
 * and detail falls back to the detail placeholder. getSummaryForADD bypasses redaction and returns
 * the wrapped value as is.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;

import java.util.Set;

public class RedactedMessageErrorObjectWrapper extends ErrorObjectWrapper {

    public static final String MASKED_ERROR_SUMMARY_MESSAGE = "Summary hidden due to sensitive information";
    public static final String MASKED_ERROR_EVENT_DETAIL_MESSAGE = "Details hidden due to sensitive information";
    /**
     * A null set disables redaction, because RedactedErrorUtil returns messages unchanged for it.
     */
    private final Set<SensitiveMessageConfig> sensitiveMessageConfigs;

    public RedactedMessageErrorObjectWrapper(IErrorObject errorObject, Set<SensitiveMessageConfig> configs) {
        super(errorObject);
        this.sensitiveMessageConfigs = configs;
    }

    @Override
    public String getSummary() {
        return RedactedErrorUtil.redactMessage(errorObject.getSummary(), MASKED_ERROR_SUMMARY_MESSAGE, sensitiveMessageConfigs);
    }

    /**
     * Not redacted: the wrapped object's value is returned unchanged.
     */
    @Override
    public String getSummaryForADD() {
        return errorObject.getSummaryForADD();
    }

    @Override
    public String getEventSummary() {
        return RedactedErrorUtil.redactMessage(errorObject.getEventSummary(), MASKED_ERROR_SUMMARY_MESSAGE, sensitiveMessageConfigs);
    }

    @Override
    public String getEventDetail() {
        return RedactedErrorUtil.redactMessage(errorObject.getEventDetail(), MASKED_ERROR_EVENT_DETAIL_MESSAGE, sensitiveMessageConfigs);
    }
}
