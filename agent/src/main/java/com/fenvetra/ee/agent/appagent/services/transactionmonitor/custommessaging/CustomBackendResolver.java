/*
 * Identifies the backend of a custom asynchronous message only by the service name fixed at
 * construction. It reports the backend as a CUSTOM_ASYNC exit with that name as its one
 * identifying property.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HostInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

public class CustomBackendResolver implements IBackendResolver {

    private String identifyingName;

    public CustomBackendResolver(String identifyingName) {
        this.identifyingName = identifyingName;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }
    /**
     *  Returns the identifying service name for the backend. For the time being we are not differentiating,
     *  between the host, tier and business application.
     */
    public HostInfo identifyBackendHost(CurrentExitCall currentExitCall) {
        // A new map is built on each call, so every HostInfo carries its own single-entry map
        // under "Service Name"; a null name is stored as a null value.
        Map<String, String> idProps = new HashMap<String, String>();
        idProps.put("Service Name", identifyingName);
        return new HostInfo(new ExitCallInfo(TransactionExitPointType.CUSTOM_ASYNC, idProps));
    }
}
