/*
 * Maps WCF naming-scheme names to scheme objects through a static map filled once at class
 * initialization. The only entry maps to the service-name-and-operation-name scheme, which is
 * taken from the web-services package rather than the POJO one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.wcf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.ServiceNameAndOperationNameNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf.WCFNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf.WCFNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class WCFNamingSchemeMappings {
    /**
     * Shared by every caller and filled by the static initializer before first use.
     */
    static Map<WCFNamingSchemeType, INamingScheme> namingSchemeMappings = new HashMap<>();

    static{
        addMapping();
    }

    /**
     * Because this method is public, calling it again overwrites the entry with a new scheme
     * instance.
     */
    public static void addMapping() {
        namingSchemeMappings.put(WCFNamingSchemeType.SERVICE_NAME_AND_OPERATION_NAME, new ServiceNameAndOperationNameNamingScheme());
    }

    public static INamingScheme getNamingScheme(String namingSchemeType) {
        // Exceptions from converting the string give null, and a converted type without an entry
        // gives null as well.
        try{
            return namingSchemeMappings.get(WCFNamingSchemeTypeHelper.getEnumValue(namingSchemeType));
        } catch (Exception e) {
            return null;
        }
    }
}
