/*
 * Holds one shared naming-scheme instance per ServletNamingSchemeType and resolves a scheme name
 * string to it. The table is filled when the class loads, so every caller asking for a given type
 * gets the same object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletNamingSchemeType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletNamingSchemeTypeHelper;

import java.util.HashMap;
import java.util.Map;

public class ServletNamingSchemeMappings
{
    static Map<ServletNamingSchemeType, AServletNamingScheme> namingSchemeMappings = new HashMap<ServletNamingSchemeType, AServletNamingScheme>();
    
    static
    {
        addMapping();
    }
    
    /**
     * Puts a new instance for each of the six types and replaces any earlier entries. Building
     * URINamingScheme here reads the transaction monitor and the agent properties at that moment,
     * and its final fields keep them.
     */
    public static void addMapping()
    {
        namingSchemeMappings.put(ServletNamingSchemeType.FULLY_QUALIFIED_CLASS_NAME, new FQClassNameNamingScheme());
        namingSchemeMappings.put(ServletNamingSchemeType.SERVLET_NAME, new ServletNameNamingScheme());
        namingSchemeMappings.put(ServletNamingSchemeType.COOKIE_VALUE, new CookieNamingScheme());
        namingSchemeMappings.put(ServletNamingSchemeType.PARAMETER_VALUE, new ParameterNamingScheme());
        namingSchemeMappings.put(ServletNamingSchemeType.URI, new URINamingScheme());
        namingSchemeMappings.put(ServletNamingSchemeType.SIMPLE_CLASS_NAME, new SimpleClassNameNamingScheme());
        
    }
    
    public static AServletNamingScheme getNamingScheme(String schemeName)
    {
        try
        {
            // An unknown name gives null. Either getEnumValue throws and the catch converts that
            // to null, or the map has no entry for the type it returns.
            return namingSchemeMappings.get(ServletNamingSchemeTypeHelper.getEnumValue(schemeName));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
