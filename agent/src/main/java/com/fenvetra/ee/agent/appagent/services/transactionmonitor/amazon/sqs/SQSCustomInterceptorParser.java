/*
 * Turns the XML element of a custom interceptor rule into an SQSRuleContext. That context holds
 * the data gatherer config which tells the entry point where to find the received message. A
 * missing context or a missing element yields null rather than a rule context, and
 * SQSEntryPointInterceptor hands its own parse calls to this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.ICustomInterceptorConfigParser;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config.CustomRuleConfigurationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.ParserUtilHelper;

public class SQSCustomInterceptorParser implements ICustomInterceptorConfigParser {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.sqsSQSCustomInterceptorParser");

    @Override
    public ATransformationRuleContext parse(CustomRuleConfigurationContext configurationContext) {

        if (configurationContext == null) {
            logger.warn("Config context not found! Please configure a message target via data gatherer config.");
            return null;
        }

        Element configurationElement = configurationContext.getConfigurationElement();
        if (configurationElement == null) {
            logger.debug("Configuration element is null!");
            return null;
        }

        // The parsed config is read back through getDataGathererConfig in
        // SQSEntryPointInterceptor.onMethodBeginTracked.
        MethodInvocationDataGathererConfig payloadPointer = ParserUtilHelper.parseMIDGC(configurationElement);

        return new SQSRuleContext(payloadPointer);

    }
}
