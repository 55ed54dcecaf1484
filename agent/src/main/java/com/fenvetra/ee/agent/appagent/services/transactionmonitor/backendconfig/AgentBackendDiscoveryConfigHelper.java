/*
 * Supplies default backend discovery data. It returns the shared Java default configs and a fixed
 * list of names for the RMI identity properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.util.enums.EnumHelper;

public class AgentBackendDiscoveryConfigHelper {

    /**
     * Returns three names in order: host, port, then URL. Each is resolved through EnumHelper with
     * the same constant passed as both arguments. A new array is created on each call.
     */
    static String[] getStringArrayForRMI(){
        return new String[] {
                EnumHelper.getNameForEnumConstant(RMIExitCallConstants.HOST,RMIExitCallConstants.HOST),
                EnumHelper.getNameForEnumConstant(RMIExitCallConstants.PORT, RMIExitCallConstants.PORT),
                EnumHelper.getNameForEnumConstant(RMIExitCallConstants.URL, RMIExitCallConstants.URL)
        };
    }

    /**
     * Delegates to DefaultBackendDiscoveryConfigs and adds no filtering or copying of its own
     * here.
     */
    public static BackendDiscoveryConfig[] getDefaultBackendDiscoveryConfig(){
        return DefaultBackendDiscoveryConfigs.getJavaDefaultConfigs();
    }
}
