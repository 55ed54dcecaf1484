/*
 * Wraps the data-gatherer configuration that tells the SOAP outgoing interceptor where to find the
 * SOAP message of an intercepted call, attached to a transformation as a rule context. Equality
 * and hashing depend only on that configuration, so two contexts holding equal configurations are
 * interchangeable. The static lookup fetches the context registered for a transformation id from
 * the transaction monitor and returns its configuration, or null when none is registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.EqualsUtil;

/**
*
* This is for tracking the SOAP request message for SOAP correlation.
*
*/

public class SOAPMessageTransformationContext extends ATransformationRuleContext
{
    private MethodInvocationDataGathererConfig soapMessageExtractConfig;

    public SOAPMessageTransformationContext(
            MethodInvocationDataGathererConfig soapMessageExtractConfig) {

        super();
        this.soapMessageExtractConfig = soapMessageExtractConfig;
    }


    @Override
    protected int _hashCode() {
        // A null configuration hashes to the fixed value 11, so hashing never dereferences null.
        return soapMessageExtractConfig == null ? 11 : soapMessageExtractConfig.hashCode();
    }


    @Override
    protected boolean _equals(ATransformationRuleContext other) {
        return EqualsUtil.safeCompareObjects(this.soapMessageExtractConfig, ((SOAPMessageTransformationContext) other).soapMessageExtractConfig);
    }

    public MethodInvocationDataGathererConfig getSoapMessageExtractConfig()
    {
        return soapMessageExtractConfig;
    }

    public static MethodInvocationDataGathererConfig getSOAPMessageExtractConfig(int transformationID)
    {
        // get the soap message extract config from the transformation context for transformation id
        SOAPMessageTransformationContext soapMessageContext = CustomActivityUtil.getRuleContext(TransactionMonitoringService.getTransactionMonitor(), transformationID, SOAPMessageTransformationContext.class);
        if(soapMessageContext != null)
            return soapMessageContext.getSoapMessageExtractConfig();
        return null;
    }
}
