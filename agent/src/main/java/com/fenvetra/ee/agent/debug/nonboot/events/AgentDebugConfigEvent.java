/*
 * Carries agent configuration and registration traffic as a debug event whose event object is
 * either a String-keyed map payload or a notification payload. The map constructor marks the event
 * sync; the notification constructor marks it async. Typed helpers read and write well-known map
 * entries. Node properties live in a NameValuePair array stored under NODE_PROPERTIES, indexed by
 * a lazily built name-to-index cache that setNodeProperty keeps current. hasPayload admits four
 * event types, but the config and node property accessors first require one of the two config
 * types, so registration events expose their map only through getPayload.
 */
package com.fenvetra.ee.agent.debug.nonboot.events;

import com.fenvetra.ee.agent.debug.events.AgentDebugEventBase;
import com.fenvetra.ee.agent.debug.events.ConfigurationNotificationPayload;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgentDebugConfigEvent
  extends AgentDebugEventBase
{
  private static final long serialVersionUID = 3211240954574731526L;
  /**
   * Set only by the constructors: true for map payloads, false for notification payloads;
   * getSyncWaitTimeMillis ignores it.
   */
  private boolean sync;
  public static final int SYNC_TIME_WAIT_MILLIS = 5000;
  /**
   * Lazy cache from node property name to its index in the NameValuePair array. It is built on
   * first use from the payload and then updated only by setNodeProperty, so the indices stay valid
   * only while that array changes through setNodeProperty alone.
   */
  private Map<String, Integer> nodePropertyNameToIndexMap = null;
  /**
   * hasPayload and assertAgentConfigEvent compare against string literals equal to these type
   * values, not against the constants, so changing a value here needs the same change there.
   */
  public static final String TYPE_AGENT_CONFIGURATION_RESPONSE = "agent_config_response";
  public static final String TYPE_AGENT_CONFIGURATION_REQUEST = "agent_config_request";
  public static final String TYPE_AGENT_REGISTRATION_RESPONSE = "agent_reg_response";
  public static final String TYPE_AGENT_REGISTRATION_REQUEST = "agent_reg_request";
  public static final String CONFIGURATION_UPDATE = "agent_config_update";
  public static final String CONFIGURATION_UPDATE_SUCCESSFUL = "agent_config_update_successful";
  public static final String CONFIGURATION_UPDATE_FAILURE = "agent_config_update_failure";
  public static final String CONFIGURATION_UPDATE_APPLIED = "agent_config_applied";
  public static final String CONFIGURATION_UPDATE_APPLIED_SUCCESSFUL = "success";
  public static final String CONFIGURATION_UPDATE_APPLIED_FAILURE = "failure";
  public static final String CONFIGURATION_CORRELATION_ID = "agent_config_correlation_id";
  
  /**
   * getPayload later casts the event object to HashMap, so the map passed here must be a HashMap
   * for the config accessors to work.
   */
  public AgentDebugConfigEvent(String eventType, Map<String, Object> payload)
  {
    super(eventType, payload);
    setSync(true);
  }
  
  public AgentDebugConfigEvent(String eventType, ConfigurationNotificationPayload value)
  {
    super(eventType, value);
    setSync(false);
  }
  
  private void setSync(boolean value)
  {
    this.sync = value;
  }
  
  public boolean isSync()
  {
    return this.sync;
  }
  
  public long getSyncWaitTimeMillis()
  {
    return SYNC_TIME_WAIT_MILLIS;
  }
  
  public void setFullConfigUpdateRequest()
  {
    // Writes -1 into each listed section timestamp and then sets the full update flag;
    // setConfigProperty throws unless this is a config request or response event.
    setConfigProperty("account-profile-timestamp", new Long(-1L));
    setConfigProperty("app-agent-operation-info-timestamp", new Long(-1L));
    setConfigProperty("application-configuration-timestamp", new Long(-1L));
    setConfigProperty("background-transactions-timestamp", new Long(-1L));
    setConfigProperty("bt-config-non-originating-timestamp", new Long(-1L));
    setConfigProperty("bt-config-timestamp", new Long(-1L));
    setConfigProperty("cache-configuration-info-timestamp", new Long(-1L));
    setConfigProperty("custom-exit-point-definition-timestamp", new Long(-1L));
    setConfigProperty("data-gatherer-config-timestamp", new Long(-1L));
    setConfigProperty("info-point-gatherer-config-timestamp", new Long(-1L));
    setConfigProperty("ip-config-time-stamp", new Long(-1L));
    setConfigProperty("jmx-config-time-stamp", new Long(-1L));
    setConfigProperty("memory-configuration-info-timestamp", new Long(-1L));
    setConfigProperty("transaction-config-time-stamp", new Long(-1L));
    setConfigProperty("full-config-update-requested", Boolean.TRUE);
  }
  
  public void setFlushAgent()
  {
    setConfigProperty("flush-agent-state", Boolean.TRUE);
  }
  
  public void setDisableAgent(boolean value)
  {
    // Stored as the string true or false among the node properties, not as a Boolean.
    setNodeProperty("disable-agent", Boolean.toString(value));
  }
  
  public void setReregisterAgent(boolean value)
  {
    // Reregistration is stored as a string in the config map, whereas setFlushAgent stores
    // Boolean.TRUE, so readers must expect each key's own type.
    setConfigProperty("app-agent-reregistration", Boolean.toString(value));
  }
  
  public BTConfigurations getBTConfigurations()
  {
    // The cast fails with ClassCastException if something other than BTConfigurations was stored
    // under this key; a missing key yields null.
    BTConfigurations btConfigurations = (BTConfigurations)getConfigProperty("bt-sla-configuration");
    return btConfigurations;
  }
  
  public void setBTConfiguration(BTConfigurations btSLAConfig)
  {
    // A null argument leaves any existing entry in place rather than clearing it, and the same
    // holds for setMatchPointConfigurations.
    if (btSLAConfig == null) {
      return;
    }
    setConfigProperty("bt-sla-configuration", btSLAConfig);
  }
  
  public String getMatchPointConfigurations()
  {
    String matchPointConiguration = (String)getConfigProperty("transaction-monitoring-service");
    return matchPointConiguration;
  }
  
  public void setMatchPointConfigurations(String matchPointXml)
  {
    if (matchPointXml == null) {
      return;
    }
    setConfigProperty("transaction-monitoring-service", matchPointXml);
  }
  
  public String getNodeProperty(String nodeKey)
  {
    assertAgentConfigEvent();
    // Unknown names return null without touching NODE_PROPERTIES; a known name implies the array
    // exists, since the cache only holds indices into it.
    if (!getNodePropertyNameToIndexMap().containsKey(nodeKey)) {
      return null;
    }
    int index = getNodePropertyNameToIndexMap().get(nodeKey).intValue();
    NodeProperties nodeProperties = getNodeProperties();
    NameValuePair[] nameValuePairs = nodeProperties.getNameValuePairs();
    // Example: pairs [a=1, b=2] give the cache a->0 and b->1, so getNodeProperty("b") reads index
    // 1 and returns 2.
    return nameValuePairs[index].getValue();
  }
  
  public String setNodeProperty(String nodeKey, String nodeValue)
  {
    assertAgentConfigEvent();
    
    NameValuePair toUpdate = new NameValuePair();
    toUpdate.setName(nodeKey);
    toUpdate.setValue(nodeValue);
    
    // Creates and stores an empty NodeProperties when none exists, in which case the array read
    // next is null.
    NodeProperties nodeProperties = getNodePropertiesIfNonNull();
    NameValuePair[] nameValuePairs = nodeProperties.getNameValuePairs();
    
    String result = null;
    if (getNodePropertyNameToIndexMap().containsKey(nodeKey))
    {
      int index = getNodePropertyNameToIndexMap().get(nodeKey).intValue();
      // For an existing name, the pair is replaced in place at its cached index and the old value
      // is returned.
      result = nameValuePairs[index].getValue();
      nameValuePairs[index] = toUpdate;
    }
    else
    {
      NameValuePair[] newNameValuePairs;
      
      if (nameValuePairs == null) {
        // For a new name, the array grows by one and the pair goes into the last slot. Example:
        // with [a, b], setting c yields an array of length 3 with c at index 2, the cache gains
        // c->2, and the method returns null.
        newNameValuePairs = new NameValuePair[1];
      } else {
        newNameValuePairs = copyOfNameValuePairArray(nameValuePairs);
      }
      newNameValuePairs[(newNameValuePairs.length - 1)] = toUpdate;
      nodeProperties.setNameValuePairs(newNameValuePairs);
      getNodePropertyNameToIndexMap().put(nodeKey, Integer.valueOf(newNameValuePairs.length - 1));
    }
    return result;
  }
  
  // Copies the array into a new one with one free slot at the end
  private static NameValuePair[] copyOfNameValuePairArray(NameValuePair[] toCopy)
  {
    // The last slot stays null until setNodeProperty fills it; an empty input gives a one-slot
    // array.
    NameValuePair[] result = new NameValuePair[toCopy.length + 1];
    for (int i = 0; i < toCopy.length; i++) {
      result[i] = toCopy[i];
    }
    return result;
  }
  
  public Object getConfigProperty(String configKey)
  {
    assertAgentConfigEvent();
    return getPayload().get(configKey);
  }
  
  public Object setConfigProperty(String configKey, Object configValue)
  {
    assertAgentConfigEvent();
    // HashMap.put returns the previous value, or null when the key was new.
    return getPayload().put(configKey, configValue);
  }
  
  public HashMap<String, Object> getPayload()
  {
    if (hasPayload()) {
      return (HashMap)getEventObject();
    }
    throw new IllegalArgumentException("no payload in config event type " + getEventType());
  }
  
  public boolean hasPayload()
  {
    return (getEventType().equals("agent_config_response")) || (getEventType().equals("agent_config_request")) || (getEventType().equals("agent_reg_response")) || (getEventType().equals("agent_reg_request"));
  }
  
  public String toString()
  {
    return "AgentDebugConfigEvent{sync=" + this.sync + ", eventType=" + getEventType() + ", eventObject=" + getEventObject() + '}';
  }
  
  private void assertAgentConfigEvent()
  {
    // Only the config request and response types pass, so every getter and setter built on this
    // check throws for registration and notification events.
    if ((!getEventType().equals("agent_config_response")) && (!getEventType().equals("agent_config_request"))) {
      throw new IllegalArgumentException("no payload in config event type " + getEventType());
    }
  }
  
  private NodeProperties getNodePropertiesIfNonNull()
  {
    NodeProperties nodeProperties;
    
    Map<String, Object> payload = getPayload();
    
    NodeProperties result = (NodeProperties)payload.get("NODE_PROPERTIES");
    if (result == null)
    {
      nodeProperties = new NodeProperties();
      // A fresh NodeProperties is stamped with the current clock time and put into the payload, so
      // later reads see the same object.
      nodeProperties.setTimestamp(ClockUtils.getCurrentTime());
      payload.put("NODE_PROPERTIES", nodeProperties);
    }
    else
    {
      nodeProperties = result;
    }
    return nodeProperties;
  }
  
  private NodeProperties getNodeProperties()
  {
    Map<String, Object> payload = getPayload();
    return (NodeProperties)payload.get("NODE_PROPERTIES");
  }
  
  private Map<String, Integer> getNodePropertyNameToIndexMap()
  {
    if (this.nodePropertyNameToIndexMap == null)
    {
      this.nodePropertyNameToIndexMap = new LinkedHashMap();
      
      Map<String, Object> payload = getPayload();
      NodeProperties nodeProperties = (NodeProperties)payload.get("NODE_PROPERTIES");
      if ((nodeProperties != null) && (nodeProperties.getNameValuePairs() != null))
      {
        NameValuePair[] nameValuePairs = nodeProperties.getNameValuePairs();
        for (int i = 0; i < nameValuePairs.length; i++) {
          // put overwrites earlier entries, so for a repeated name the index of its last
          // occurrence is kept.
          this.nodePropertyNameToIndexMap.put(nameValuePairs[i].getName(), Integer.valueOf(i));
        }
      }
    }
    return this.nodePropertyNameToIndexMap;
  }
}
