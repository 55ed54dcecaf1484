/*
 * Keeps the header value that marks a call as not to be transaction-detected, optionally extended
 * with the controller GUID, application id and node id. The detailed form is built once the
 * configuration channel reports registration. A node property then chooses whether
 * getDisablingHeader returns the detailed form or the bare "notxdetect=true".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigChannelRegistrationCompleteListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="DisablingHeaderGenerator")
public class DisablingHeaderGenerator implements IConfigChannelRegistrationCompleteListener {

    private String disablingHeaderWithDetails = "notxdetect=true";
    /**
     * Volatile so that readers on other threads see the latest value set by the setter or by
     * registrationComplete.
     */
    private volatile String disablingHeader = "notxdetect=true";
    private boolean enabledHeaderWithDetails = true;

    @Inject
    public DisablingHeaderGenerator(IConfigurationChannel configurationChannel, IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
        configurationChannel.registerRegistrationCompleteListener(this);
        configurationChannel.registerControllerGuidUpdateListener(this);

        // Builds the detailed header right away when the channel is already registered at
        // construction time.
        if (configurationChannel.isRegistered()) {
            registrationComplete(configurationChannel);
        }
    }

    public String getDisablingHeader() {
        return disablingHeader;
    }

    @NodeProperty(key = "tx-disabling-header-details-enabled",
                  description = "tx-disabling-header-details-enabled", defaultValue = "true")
    public void setEnabledHeaderWithDetails(boolean enabled) {
        enabledHeaderWithDetails = enabled;
        // Before registration, disablingHeaderWithDetails still holds the bare value, so turning
        // details on here gives the bare header until registrationComplete runs.
        if (enabledHeaderWithDetails) {
            disablingHeader = disablingHeaderWithDetails;
        } else {
            disablingHeader = "notxdetect=true";
        }
    }

    @Override
    public void registrationComplete(IConfigurationChannel configChannel) {

        // With GUID G, application id 5 and node id 7, this builds
        // "notxdetect=true*ctrlguid=G*appId=5*nodeid=7".
        StringBuilder disablingHeaderBuilder = new StringBuilder("notxdetect=true");
        disablingHeaderBuilder.append("*")
                .append("ctrlguid")
                .append("=")
                .append(configChannel.getControllerGUID());
        disablingHeaderBuilder.append("*")
                .append("appId")
                .append("=")
                .append(configChannel.getApplicationID());
        disablingHeaderBuilder.append("*")
                .append("nodeid")
                .append("=")
                .append(configChannel.getNodeIDString());

        disablingHeaderWithDetails = disablingHeaderBuilder.toString();
        // When details are off, the built string is kept for a later setter call but is not
        // published.
        if (enabledHeaderWithDetails) {
            disablingHeader = disablingHeaderWithDetails;
        }
    }
}
