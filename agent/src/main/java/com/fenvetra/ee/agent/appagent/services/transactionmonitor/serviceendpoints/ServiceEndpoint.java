/*
 * Holds a service endpoint's identity (name, type and exclusion flag) together with an id that the
 * registry assigns later. The three identity fields are final and checked for null up front.
 * Equality and the hash, which is computed once, both use all three fields, so the same name and
 * type with different exclusion flags are two distinct endpoints. The id and its set-flag change
 * after construction and play no part in equality or hashing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

/**
 * Value Object
 *
 */
public class ServiceEndpoint
{
	private final String serviceEndPointName;
	private final ServiceEndpointType serviceEndPointType;
	/**
	 * True only for endpoints built by the exclude-rule resolver; ServiceEndpointDetector.register
	 * returns null for these instead of registering them.
	 */
	private final boolean bExcluded;
	/**
	 * Safe to cache because every field it is derived from is final.
	 */
	private final int hashcode;
	private final IAgentAtomicLong addID = new AgentAtomicLongImpl();
	/**
	 * Tells an assigned id apart from the counter's initial value; setAddID(null) leaves it false.
	 */
	private boolean addIdSet = false;
	public ServiceEndpoint(String serviceEndPointName, ServiceEndpointType serviceEndPointType)
	{
		this(serviceEndPointName, serviceEndPointType, false);
	}
	public ServiceEndpoint(String serviceEndPointName, ServiceEndpointType serviceEndPointType, boolean bExcluded)
	{
        // Must run before the hash below, which calls hashCode on both values and would otherwise
        // throw NullPointerException.
        if(serviceEndPointName == null || serviceEndPointType == null){
            throw new IllegalArgumentException("Service Endpoint name and type cannot be null");
        }
        this.serviceEndPointName = serviceEndPointName;
		this.serviceEndPointType = serviceEndPointType;
		this.bExcluded = bExcluded;

		// Standard 17/31 scheme: result = 31*(31*(31*17 + name.hashCode()) + type.hashCode()) +
		// flag hash, where Boolean gives 1231 for true and 1237 for false.
		int result = 17;
		result = 31 *result + serviceEndPointName.hashCode();
		result = 31 *result + serviceEndPointType.hashCode();
		result = 31 *result + new Boolean(bExcluded).hashCode();
		hashcode = result;
	}

	public String getServiceEndPointName()
	{
		return serviceEndPointName;
	}

	public String getUniqueServiceEndpointName()
	{
		// Appends the enum's toString, so an endpoint named "orders" of type ASYNC gives
		// "orders_ASYNC".
		return serviceEndPointName + "_" + serviceEndPointType;
	}

	public String getServiceEndpointTypeString()
	{
		return EnumHelper.getName(serviceEndPointType, serviceEndPointType);
	}

	public ServiceEndpointType getServiceEndPointType()
	{
		return serviceEndPointType;
	}

	public boolean isExcluded()
	{
		return bExcluded;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		if (!(obj instanceof ServiceEndpoint))
		{
			return false;
		}

		ServiceEndpoint other = (ServiceEndpoint) obj;
		return serviceEndPointType.equals(other.getServiceEndPointType()) && serviceEndPointName.equals(other.getServiceEndPointName()) && bExcluded == other.isExcluded();
	}
	
	public Long getAddID() {
		return addID.get();
	}

	public void setAddID(Long addID)
	{
        // A null id is ignored and leaves both the stored id and addIdSet unchanged.
        if(addID != null) {
            this.addID.set(NullableTypeUtil.getNonNullableValue(addID));
            addIdSet = true;
        }
	}
	
	public boolean isAddIdSet() {
		return addIdSet;
	}

	@Override
	public int hashCode()
	{
		return hashcode;
	}

	@Override
	public String toString()
	{
		return "ServiceEndPointNameAndType{ " +
				"serviceEndPointName='" + serviceEndPointName + "\'" +
				", serviceEndPointType='"+ EnumHelper.getName(serviceEndPointType, serviceEndPointType) +"\'" +
				", bExcluded='" + bExcluded + "\'" +
                " }";
	}
}
