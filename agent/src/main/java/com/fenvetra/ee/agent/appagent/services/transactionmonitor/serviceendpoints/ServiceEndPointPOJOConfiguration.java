/*
 * Match-config variant in which the last incoming match config can veto the whole POJO
 * configuration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;

import java.util.List;

public class ServiceEndPointPOJOConfiguration extends ServiceEndPointConfiguration {
    private volatile boolean bOverrideAndDisablePOJO = false;

    @Override
    public void setServiceEndpointMatchConfigs(List<ServiceEndpointMatchConfig> newServiceEndpointMatchConfigs) {
        if (newServiceEndpointMatchConfigs == null) {
            return;
        }

        // Each entry overwrites the flag, so only the last one counts: [enabled, disabled]
        // disables, [disabled, enabled] does not, and an empty list leaves the flag unchanged.
        for (ServiceEndpointMatchConfig sepMatchConfig : newServiceEndpointMatchConfigs) {
            if (!sepMatchConfig.isEnabled()) {
                bOverrideAndDisablePOJO = true;
            } else {
                bOverrideAndDisablePOJO = false;
            }
        }

        super.setServiceEndpointMatchConfigs(newServiceEndpointMatchConfigs);
    }

    @Override
    public boolean isEnabled() {
        // The veto wins over every enabled flag the parent keeps.
        if (bOverrideAndDisablePOJO) {
            return false;
        }

        return super.isEnabled();
    }
}
