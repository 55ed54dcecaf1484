/*
 * Turns the <sensitive-message-filters> section of an agent XML configuration into
 * SensitiveMessageConfig objects. parse finds the section under the root, hands each
 * <sensitive-message-filter> child to parseFilter and concatenates the results. parseFilter reads
 * the message-type attribute into a set of error types and emits one config per type, and all of
 * them share that element's string match and redaction regex.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.xml.AgentXMLParseUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parses the sensitive message filter configuration data
 */
public class SensitiveMessageConfigParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.SensitiveMessageConfigParser");

    private static final String SENSITIVE_MESSAGE_FILTERS = "sensitive-message-filters";
    private static final String SENSITIVE_MESSAGE_FILTER = "sensitive-message-filter";
    private static final String MESSAGE_TYPE = "message-type";
    private static final String THROWABLE = "throwable";
    private static final String LOGGERMSG = "logger-message";
    private static final String ALL = "all";

    /**
     * Parses the sensitive message filter configuration from the supplied xml
     *
     * @param topElement top element (document root) of the configuration file
     * @return list of parsed sensitive message configurations
     */
    public static List<SensitiveMessageConfig> parse(Element topElement) {
        // A null root and a missing section both give an empty list rather than an error.
        List<SensitiveMessageConfig> configs = new ArrayList<SensitiveMessageConfig>();
        if (topElement == null) {
            return configs;
        }

        Element filtersElement = XMLParseUtility.getFirstDirectChildUnderWithName(topElement, SENSITIVE_MESSAGE_FILTERS);

        if (filtersElement == null) {
            logger.info("No <sensitive-message-filters> element present, error scrubbing disabled.");
            return configs;
        }

        List<Element> filters = XMLParseUtility.getListOfDirectSiblingsUnderWithName(filtersElement, SENSITIVE_MESSAGE_FILTER);

        for (Element filter : filters) {
            configs.addAll(parseFilter(filter));
        }

        return configs;
    }

    /**
     * Parses one filter element
     *
     * @param filterElement
     * @return list of parsed configurations, one per message type
     */
    protected static List<SensitiveMessageConfig> parseFilter(Element filterElement) {

        String errorTypes = filterElement.getAttribute(MESSAGE_TYPE);
        if(StringOperations.isEmpty(errorTypes)) {
            throw new IllegalArgumentException(String.format("<%s> tag must have \"%s\" attribute", SENSITIVE_MESSAGE_FILTER, MESSAGE_TYPE));
        }

        Set<ErrorType> msgTypesSet  = parseMessageTypes(errorTypes);
        StringMatch stringMatchForMessageFilter = AgentXMLParseUtility.parseStringMatch(filterElement);
        String redactionRegex       = AgentXMLParseUtility.parseRedactionRegex(filterElement);

        List<SensitiveMessageConfig> filterConfigs = new ArrayList<SensitiveMessageConfig>();

        for (ErrorType errortype : msgTypesSet) {
            filterConfigs.add(
                    new SensitiveMessageConfig(errortype, stringMatchForMessageFilter, redactionRegex));
        }
        return filterConfigs;
    }

    /**
     * @param msgTypes comma separated list of one or more of "throwable", "logger-message", or "all"
     * @return set of valid message types based on the input list
     */
    private static Set<ErrorType> parseMessageTypes(String msgTypes) {
        Set<ErrorType> msgTypesSet = new ADHashSet<ErrorType>();

        for (String token : StringRegexOperations.split(msgTypes, ",")) {

            String type = token.toLowerCase().trim();

            if (type.equals(ALL)) {
                msgTypesSet.add(ErrorType.THROWABLE);
                msgTypesSet.add(ErrorType.LOGGER_MESSAGE);
                break;
            }

            ErrorType errorType = NullableTypeUtil.getNonNullableValue(getErrorType(type));
            if (errorType == ErrorType.UNKNOWN) {
                logger.warn("Unrecognized type SensitiveMessage type received: " + type);
            } else {
                msgTypesSet.add(errorType);
            }
        }
        return msgTypesSet;
    }

    /**
     * Compares exactly against the token, which is already lowercased and trimmed; any other text
     * maps to UNKNOWN.
     */
    private static ErrorType getErrorType(String type) {
        if (THROWABLE.equals(type)) {
            return ErrorType.THROWABLE;
        } else if (LOGGERMSG.equals(type)) {
            return ErrorType.LOGGER_MESSAGE;
        } else {
            return ErrorType.UNKNOWN;
        }
    }
}
