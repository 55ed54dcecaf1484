/*
 * Masks sensitive text in error messages by applying each configured filter's regex and replacing
 * every match with a fixed mask. The public overload walks the filter set and feeds each result
 * into the next filter, so later filters see text that earlier ones have already masked. The
 * private overload applies one filter. When a filter has an empty pattern, it swaps the whole
 * message for a caller-supplied placeholder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.Set;
import java.util.regex.Pattern;

public class RedactedErrorUtil {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.RedactedErrorUtil");
    private static final String SENSITIVE_MESSAGE_MASK = "*****";

    /**
     * Returns the message unchanged for a null filter. Returns defaultMessage for an empty
     * pattern, which discards both the input and any masking done so far.
     */
    private static String redactMessage(String message, String defaultMessage, SensitiveMessageConfig sensitiveConfig) {
        if(sensitiveConfig == null){
            return message;
        }
        Pattern redactionRegex = sensitiveConfig.getRedactionRegex();
        // Pattern.toString gives back the source expression, so the emptiness check and the
        // replacement both work on the pattern text.
        String redactionRegexStr = redactionRegex.toString();
        if (StringOperations.isEmpty(redactionRegexStr)) {
            logger.trace("Redacting to default message as no redaction pattern provided.");
            return defaultMessage;
        }

        return StringRegexOperations.replaceAll(message, redactionRegexStr, SENSITIVE_MESSAGE_MASK);
    }

    /**
     * A null set and an empty set both return the message untouched. Filters run in the set's
     * iteration order.
     */
    public static String redactMessage(String message, String defaultMessage, Set<SensitiveMessageConfig> sensitiveConfigs) {
        if(sensitiveConfigs == null){
            return message;
        }

        // The unredacted message is not logged, as it may hold sensitive data
        logger.trace("Applying redactions to message");
        for (SensitiveMessageConfig sensitiveMessageConfig : sensitiveConfigs) {
            logger.trace("Applying redaction using sensitive-message-filter with match-pattern - " + sensitiveMessageConfig.getStringMatchForMessageFilter());
            // Example: filters [empty pattern, "\d+"] turn "id 42" into defaultMessage first, and
            // the digit filter then runs on that placeholder.
            message = redactMessage(message, defaultMessage, sensitiveMessageConfig);
        }
        return message;
    }
}
