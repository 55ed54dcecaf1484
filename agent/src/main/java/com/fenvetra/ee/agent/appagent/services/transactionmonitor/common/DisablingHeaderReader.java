/*
 * Decides from its notxdetect value whether an incoming correlation header turns correlation off.
 * When the create-bt-on-cross-app-no-tx-detect node property is true (the default), a true
 * notxdetect counts only if the header's app id and controller GUID agree with this agent's own
 * values from the configuration channel. When the property is false, notxdetect alone decides.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * if the header contains information about an upstream node, "notxdetect:true", then
 * we should process the header, and disable any future instrumentation.
 */
@Singleton
@NodePropertyListener(id="DisablingHeaderReader")
public class DisablingHeaderReader implements DisableHeaderInt {

    @Inject
    DisablingHeaderReader(IConfigurationChannel configChannel, IConfigManager configManager){
        configManager.registerConfigPropertyChangeListener(this);
        this.configChannel=configChannel;
    }
    private final  IConfigurationChannel configChannel;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DisableHeaderReader");

    @Override
    public boolean shouldDisableCorrelation(CorrelationHeader corHeader) {
        // notxdetect is parsed with false as the fallback, and a false value is returned at once
        // without looking at other headers.
        final boolean containsNoTxDetect = StringOperations.safeParseBoolean(corHeader.getHeader("notxdetect"), false );
        if(containsNoTxDetect && createNewBTWhenCrossApp){
            final String upstreamAcctGuid = corHeader.getHeader("ctrlguid");
            final String upstreamAppId = corHeader.getHeader("appId");


            final String localAcctGuid =  configChannel.getControllerGUID();
            final String localAppId =  configChannel.getApplicationID();


            // Both checks must pass. With notxdetect true, upstream appId 12 against local 12 and
            // equal GUIDs returns true. Upstream appId 12 against local 15 returns false, so
            // correlation stays on.
            return isMatch( upstreamAppId, localAppId , "Unknown App Id, up {} down {}")
                    && isMatch(upstreamAcctGuid, localAcctGuid , "Unknown Controller GUID, up {} down {}");

        }
        return containsNoTxDetect;

    }

    /**
     * A value missing on either side counts as a match and is logged at debug level, so a header
     * without appId or ctrlguid still disables correlation. When both values are present, the
     * result is StringOperations.eqOrNull.
     */
    private boolean isMatch(final String o1, final String o2, final String msg){
        if (o1 == null || o2 == null){
            logger.debugParams(msg, new Object[]{o1, o2});
            return true;
        }
        return StringOperations.eqOrNull(o1, o2);

    }

    /**
     * Should we look at all the APPD-header details, or only continued header value in the "notxdetect" header.
     */
    private boolean createNewBTWhenCrossApp =true;

    /**
     * The initial true above matches this property's defaultValue.
     */
    @NodeProperty(key = "create-bt-on-cross-app-no-tx-detect", description = "create-bt-on-cross-app-no-tx-detect", defaultValue = "true")
    public void setEnabledHeaderWithDetails(boolean enabled)
    {
        createNewBTWhenCrossApp = enabled;
    }
}
