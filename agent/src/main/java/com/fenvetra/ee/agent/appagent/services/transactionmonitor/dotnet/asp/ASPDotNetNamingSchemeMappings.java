package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.asp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ControllerActionFallbackToURINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a static registry from ASP.NET naming scheme type to scheme instance. It is filled once
 * when the class loads.
 */
public class ASPDotNetNamingSchemeMappings {
    static Map<ASPDotNetNamingSchemeType, INamingScheme> namingSchemeMappings;
    static {
        // The map is a plain HashMap with no synchronization, so it is only safe if it is not
        // written after class init.
        namingSchemeMappings = new HashMap<ASPDotNetNamingSchemeType, INamingScheme>();
        ASPDotNetNamingSchemeMappings.addMapping();
    }    

    /**
     * Calling this again replaces the existing entries with new instances and adds no duplicates.
     */
    public static void addMapping() {
        /*
         * Add your default naming scheme types below
         */
        namingSchemeMappings.put(ASPDotNetNamingSchemeType.URI, new URINamingScheme());
        namingSchemeMappings.put(ASPDotNetNamingSchemeType.ControllerAction, new ControllerActionFallbackToURINamingScheme());
    }

    /**
     * Maps a given string representation to a naming scheme specific to fulfilling the configuration tings that we need
     * to have that is related to the naming of the BT
     * @param namingScheme The string representation of the naming scheme
     * @return The naming scheme, or null if it is not found or cannot be resolved
     */
    public static INamingScheme getNamingScheme(String namingScheme) {
        // Any failure while resolving the name returns null instead of throwing, so callers only
        // need to check for null.
        try {
            INamingScheme mappedNamingScheme = 
                namingSchemeMappings.get(ASPDotNetNamingSchemeTypeHelper.getEnumValue(namingScheme));
            return mappedNamingScheme;
        }
        catch (Exception exception) {
            return null;
        }
    }
}
