/*
 * Builds correlation headers for a context's current exit call, using an injected configuration
 * channel and disabling-header generator instead of global lookups. Every header method returns
 * the disabling header when the context is null. The two-argument form delegates to
 * TransactionCorrelator.getCorrelationHeader with the BOTH entry type. The caller-chain forms call
 * _getCorrelationHeader with the channel's component ID string and the correlationEntryHeaderType
 * field. When that header would be oversized, they log an error and return the disabling header
 * instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TxCorrelator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TxCorrelator");

    private final IConfigurationChannel configurationChannel;
    private final DisablingHeaderGenerator disablingHeaderGenerator;
    /**
     * Only assigned here, so the caller-chain path always requests BOTH entry types, the same
     * value the two-argument method passes as a literal.
     */
    private CorrelationEntryHeaderType correlationEntryHeaderType = CorrelationEntryHeaderType.BOTH;

    @Inject
    public TxCorrelator(IConfigurationChannel configurationChannel, DisablingHeaderGenerator disablingHeaderGenerator) {
        this.configurationChannel = configurationChannel;
        this.disablingHeaderGenerator = disablingHeaderGenerator;
    }

    /**
     * Unlike the caller-chain overloads, this path does not catch
     * CorrelationHeaderOverSizedException, and it supplies no caller chain or component ID string.
     */
    public String getCorrelationHeader(ICurrentTransactionContext ctc, boolean doNotResolve) {
        if (ctc == null) {
            return getDisablingCorrelationHeader();
        }
        // The exit call is read once and reused, so all four exit-call fields come from the same
        // object.
        CurrentExitCall exitCall = ctc.getCurrentExitCall();

        return TransactionCorrelator.getCorrelationHeader(
                ctc,
                exitCall.getExitType(),
                exitCall.getExitSubtype(),
                exitCall.getComponentID(),
                ctc.getCorrelatedExitCallCounter(),
                false,
                doNotResolve,
                exitCall.getExitComponent(),
                false,
                CorrelationEntryHeaderType.BOTH,
                configurationChannel
        );
    }

    /**
     * Defaults doNotResolve to false.
     */
    public String getCorrelationHeader(ICurrentTransactionContext ctc, List<ComponentLink> callerChain) {
        return getCorrelationHeader(ctc, false, callerChain);
    }

    /**
     * Computes the correlation header for the current exit call of the given context.
     * Falls back to the disabling header when the context is null or the header is too large.
     *
     * @param ctc          the current transaction context
     * @param doNotResolve whether the backend should not be resolved
     * @param callerChain  the caller chain to include in the header
     * @return a correlation header
     */
    public String getCorrelationHeader(
            ICurrentTransactionContext ctc,
            boolean doNotResolve,
            List<ComponentLink> callerChain
    ) {

        if (ctc == null) {
            return getDisablingCorrelationHeader();
        }

        try {

            CurrentExitCall exitCall = ctc.getCurrentExitCall();

            return TransactionCorrelator._getCorrelationHeader(
                    ctc,
                    exitCall.getExitType(),
                    exitCall.getExitSubtype(),
                    exitCall.getComponentID(),
                    ctc.getCorrelatedExitCallCounter(),
                    false,
                    doNotResolve,
                    exitCall.getExitComponent(),
                    configurationChannel,
                    configurationChannel.getComponentIDString(),
                    correlationEntryHeaderType,
                    false,
                    callerChain);
        } catch (CorrelationHeaderOverSizedException e) {
            logger.error("Correlation header size exceeded than the limit. Setting disabling header.", e);
            // Uses the generator directly, so this fallback skips the debug line that
            // getDisablingCorrelationHeader writes.
            return disablingHeaderGenerator.getDisablingHeader();
        }
    }

    /**
     * Generates the "disabling" correlation header, which disables downstream correlation.
     *
     * @return a "disabling downstream" header
     */
    public String getDisablingCorrelationHeader() {
        String disablingHeader = disablingHeaderGenerator.getDisablingHeader();
        // The header is passed in an Object array to match debugParams' parameter form.
        logger.debugParams("disabling Correlation Header generated {}", new Object[]{disablingHeader});
        return disablingHeader;
    }

}
