/*
 * Maps ASP.NET web service naming scheme names to naming scheme objects. The static table is
 * filled when the class loads, and getNamingScheme converts a name to its enum value and looks
 * that value up in the table.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.AWebServiceNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.ServiceNameAndOperationNameNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices.ASPDotNetWebServiceNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices.ASPDotNetWebServiceNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class ASPDotNetWebServiceNamingSchemeMappings {
    /**
     * This map is mutable and visible to the whole package. This class puts in only
     * SERVICE_NAME_AND_OPERATION_NAME, so any other enum value looks up to null.
     */
    static Map<ASPDotNetWebServiceNamingSchemeType, AWebServiceNamingScheme> namingSchemeMappings = new HashMap<ASPDotNetWebServiceNamingSchemeType, AWebServiceNamingScheme>();

    static {
        addMapping();
    }


    /**
     * This method is public and can be called again, and each call replaces the
     * SERVICE_NAME_AND_OPERATION_NAME entry with a new scheme object.
     */
    public static void addMapping() {
        namingSchemeMappings.put(ASPDotNetWebServiceNamingSchemeType.SERVICE_NAME_AND_OPERATION_NAME, new ServiceNameAndOperationNameNamingScheme());
    }


    public static AWebServiceNamingScheme getNamingScheme(String schemeName) {
        // If the name conversion throws, null is returned, which is the same result as an enum
        // value with no mapping.
        try {
            return namingSchemeMappings.get(ASPDotNetWebServiceNamingSchemeTypeHelper.getEnumValue(schemeName));
        } catch(Exception e) {
            return null;
        }
    }
}
