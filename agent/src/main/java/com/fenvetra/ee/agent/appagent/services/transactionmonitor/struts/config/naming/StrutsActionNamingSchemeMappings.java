/*
 * Keeps a static table from each StrutsActionNamingSchemeType to a shared naming-scheme instance,
 * filled once when the class loads. getNamingScheme turns a scheme name into the enum through
 * getEnumValue and then looks up the matching scheme, so every caller of a given type gets the
 * same stateless instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.INamingScheme;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionNamingSchemeType;

import java.util.HashMap;
import java.util.Map;

public class StrutsActionNamingSchemeMappings
{
  /**
   * Sized for the six entries that addMapping puts; the map is static and shared by all callers.
   */
  static Map<StrutsActionNamingSchemeType, INamingScheme> namingSchemeMappings = new HashMap(6);
  
  /**
   * Fills the table on class load, so getNamingScheme never sees an empty map.
   */
  static
  {
    addMapping();
  }
  
  /**
   * Calling this again only swaps in fresh instances for the same six keys, because put replaces
   * the value under an existing enum key.
   */
  public static void addMapping()
  {
    namingSchemeMappings.put(StrutsActionNamingSchemeType.ACTION_CLASS_NAME, new StrutsActionClassNameNamingScheme());
    namingSchemeMappings.put(StrutsActionNamingSchemeType.ACTION_SIMPLE_CLASS_NAME, new StrutsActionSimpleNameNamingScheme());
    namingSchemeMappings.put(StrutsActionNamingSchemeType.ACTION_SIMPLE_CLASS_AND_METHOD_NAME, new StrutsActionSimpleMethodNameNamingScheme());
    namingSchemeMappings.put(StrutsActionNamingSchemeType.ACTION_CLASS_NAME_AND_METHOD_NAME, new StrutsActionClassNameMethodNamingScheme());
    namingSchemeMappings.put(StrutsActionNamingSchemeType.ACTION_NAME, new StrutsActionNameNamingScheme());
    namingSchemeMappings.put(StrutsActionNamingSchemeType.ACTION_NAME_AND_METHOD_NAME, new StrutsActionNameMethodNameNamingScheme());
  }
  
  /**
   * The result is null when the name maps to a type with no entry, or to null, since no null key
   * is ever put in the map.
   */
  public static INamingScheme getNamingScheme(String schemeName)
  {
    return namingSchemeMappings.get(StrutsActionNamingSchemeType.getEnumValue(schemeName));
  }
}
