package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugSerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines an identity for an entity that the Agent is exiting to
 */
public class ExitCallInfo implements AgentDebugSerializable
{
	private TransactionExitPointType exitPointType;
	private String exitPointSubtype;
	private String displayName;
	private String overflowBackend = null;

	/**
	 * The key is an identification of how this whole entity is identified
	 */
	private final Map<String, String> identifyingProperties;
	private final Map<String, String> optionalProperties;

	/**
	 * Do not resolve the entity
	 */
	private boolean doNotResolve;


	/**
	 *
	 * @param exitPointType the type of this exit call
	 * @param identifyingProperties  name/value pairs that identify this exit call, can be null
	 */
	public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties)
	{
		this(exitPointType, identifyingProperties, null);
	}

	/**
	 * With no subtype given, the name of the exit point type is used as the subtype.
	 */
	public ExitCallInfo(TransactionExitPointType exitPointType, Map<String, String> identifyingProperties, Map<String, String> optionalProperties)
	{
		this(exitPointType, EnumHelper.getName(exitPointType,exitPointType), identifyingProperties, optionalProperties);
	}

	/**
	 *
	 * @param exitPointType the type of this exit call
	 * @param exitPointSubtype the subtype of this exit call
	 * @param identifyingProperties  name/value pairs that identify this exit call, can be null
	 */
	public ExitCallInfo(TransactionExitPointType exitPointType, String exitPointSubtype, Map<String, String> identifyingProperties)
	{
		this(exitPointType, exitPointSubtype, identifyingProperties, null);
	}

	/**
	 *
	 * @param exitPointType the type of this exit call
	 * @param exitPointSubtype the sub-type of this exit call
	 * @param identifyingProperties  name/value pairs that identify this exit call, can be null
	 * @param optionalProperties optional properties for the exit call, can be null
	 */
	public ExitCallInfo(TransactionExitPointType exitPointType, String exitPointSubtype, Map<String, String> identifyingProperties, Map<String, String> optionalProperties)
	{
		this.exitPointType = exitPointType;
		this.exitPointSubtype = exitPointSubtype;
		// Identifying properties are cleaned and copied here, while optional properties are stored
		// as given, so the caller's map stays shared.
		this.identifyingProperties = fixPropertiesMap(identifyingProperties);
		this.optionalProperties = optionalProperties;
	}

	public TransactionExitPointType getExitPointType()
	{
		return exitPointType;
	}

	/**
	 * Get identifying properties map
	 * @return a copy of the identifying properties; empty if they were null during construction. Never {@code null}
	 */
	public Map<String, String> getIdentifyingProperties()
	{
		Map<String, String> identifyingPropertiesCopy = new HashMap<String, String>();
		if(this.identifyingProperties != null){
			identifyingPropertiesCopy.putAll(this.identifyingProperties);
		}
		return identifyingPropertiesCopy;
	}

	/**
	 * Get optional properties map
	 * @return a copy of the optional properties; empty if they were null during construction. Never {@code null}
	 */
	public Map<String, String> getOptionalProperties()
	{
		Map<String, String> optionalPropertiesCopy = new HashMap<String, String>();
		if(this.optionalProperties != null){
			optionalPropertiesCopy.putAll(this.optionalProperties);
		}
		return optionalPropertiesCopy;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getExitPointSubtype() {
		return exitPointSubtype;
	}

	public void setExitPointSubtype(String exitPointSubtype) {
		this.exitPointSubtype = exitPointSubtype;
	}

	/**
	 * Equality rests on the type, the subtype, and the identifying properties, whose values are
	 * compared ignoring case. Display name, optional properties, doNotResolve and overflowBackend
	 * are not part of it.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ExitCallInfo that = (ExitCallInfo) o;

		if (exitPointType != that.exitPointType)
			return false;
		// This is one-sided: a null subtype here matches any subtype in the other object, so
		// a.equals(b) can differ from b.equals(a).
		if (exitPointSubtype != null)
		{
			if (that.exitPointSubtype == null)
				return false;
			if (!exitPointSubtype.equals(that.exitPointSubtype))
				return false;
		}

		if (identifyingProperties != null ? !EqualsUtil.safeCompareStringMapEqualsValueIgnoreCase(identifyingProperties, that.identifyingProperties)
				: that.identifyingProperties != null)
			return false;

		return true;
	}

	/**
	 * Corrects mapIn- removes empty strings - replaces all occurrences of
	 * ';' with '_' this is to ensure the property is in the format required
	 * for transaction monitoring - the format is semicolon separated
	 * key value pairs
	 * @param mapIn  the input map
	 * @return a "cleaned" map
	 */
	private Map<String, String> fixPropertiesMap(Map<String, String> mapIn) {
	    if (mapIn == null) {
	      return null;
	    }
	    HashMap<String, String> mapOut = new HashMap<String, String>();
	    for (String key : mapIn.keySet()) {
	      String value = mapIn.get(key);
	      if (!StringOperations.isEmpty(value)) {
	        value = value.replace(';', '_');
	        mapOut.put(key, value);
	      }
	    }
	    return mapOut;
	}


	/**
	 * Uses the same fields as equals and a case-insensitive hash of the property values, so maps
	 * that differ only by case hash the same.
	 */
	@Override
	public int hashCode()
	{
		int result = 17;
		if (exitPointType != null)
			result = 37 * result + EnumHelper.getHashCode(exitPointType);
		if (exitPointSubtype != null)
			result = 37 * result + exitPointSubtype.hashCode();
		if (identifyingProperties != null)
			result = 37 * result + CollectionHelper.calculateCaseInsensitiveValueStringVsStringMapHash(identifyingProperties);
		return result;
	}

	@Override
	public String toString(){
		return "Exit Point Type ["+this.exitPointType+"] Exit Point Sub Type ["+this.exitPointSubtype+"] Properties ["+ CollectionHelper.mapToString(identifyingProperties)+"] "+
		"Display Name ["+this.displayName+"]";
	}

	public boolean isDoNotResolve()
	{
		return doNotResolve;
	}

	public void setDoNotResolve(boolean doNotResolve)
	{
		this.doNotResolve = doNotResolve;
	}

  public void setOverflowBackend(String id) {
    this.overflowBackend = id;
  }

  /**
   * Any non-null id counts as overflow, including the unregistered marker.
   */
  public boolean isOverflowBackend() {
    return this.overflowBackend != null;
  }

  public String getOverflowBackend() {
    return this.overflowBackend;
  }

  /**
   * The string "AD Unregistered Overflow" marks an overflow backend that has no registered id.
   */
  public boolean isOverflowBackendRegistered() {
    return this.overflowBackend != null && !this.overflowBackend.equals("AD Unregistered Overflow");
  }

}
