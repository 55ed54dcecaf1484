package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.AJMSNamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.DestinationNamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms.DotNetJMSNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms.DotNetJMSNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a static registry from .NET messaging naming scheme type to scheme instance. It is
 * filled once when the class loads.
 */
public class DotNetJMSNamingSchemeMappings {
    static Map<DotNetJMSNamingSchemeType, AJMSNamingScheme> namingSchemeMappings;
    
    
    static {
        // The HashMap is unsynchronized and is only written during static initialization.
        namingSchemeMappings = new HashMap<DotNetJMSNamingSchemeType, AJMSNamingScheme>();
        DotNetJMSNamingSchemeMappings.addMapping();
    } 
    
    /**
     * At present, destination name is the only scheme that is mapped.
     */
    public static void addMapping() {
        
        /*
         * Add your default naming scheme types below
         */
        namingSchemeMappings.put(DotNetJMSNamingSchemeType.DESTINATION_NAME, 
                                 new DestinationNamingScheme()
                                );
    }

    /**
     * Maps a given string representation to a naming scheme specific to fulfilling the configuration tings that we need
     * to have that is related to the naming of the BT
     *
     * @param namingScheme The string representation of the naming scheme
     * @return The naming scheme, or null if it is not mapped
     */
    public static AJMSNamingScheme getNamingScheme(String namingScheme) {
        // Unlike the ASP.NET mapping, nothing catches exceptions here, so a failure from the
        // helper reaches the caller. A name that resolves to no mapped type gives null.
        AJMSNamingScheme mappedNamingScheme = 
            namingSchemeMappings.get(DotNetJMSNamingSchemeTypeHelper.getEnumValue(namingScheme));
        return mappedNamingScheme;
    }
}
