/*
 * Represents one hop in a transaction's caller chain. A hop has the component it came from and,
 * optionally, the component it went to with an exit point type and subtype, plus the id of the
 * latest thread hand-off. The hash code is precomputed in every constructor and recomputed
 * whenever setLatestThreadAddId changes the only mutable field, so hashCode stays in line with
 * equals. equals compares source, target, exit type and thread id but not the subtype.
 * ComponentLinkHelper turns lists of these links into metric path strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.enums.EnumHelper;

public class ComponentLink
{
    private final String fromComponentID;
    private final String toComponentID;
    private final TransactionExitPointType exitPointType;
    private final String exitPointSubType;
    
    /**
     * The only field that can change after construction; it is volatile, so a value set by one
     * thread is seen by others reading it.
     */
    private volatile String latestThreadAddId;
    
    /**
     * Must be recomputed whenever a field it covers changes, which setLatestThreadAddId does.
     */
    private int hashCodeCache;

    public ComponentLink(String fromComponentID, String toComponentID, TransactionExitPointType exitPointType)
    {
    	this.fromComponentID = fromComponentID;
     	this.toComponentID = toComponentID;
    	this.exitPointType = exitPointType;
        // When no subtype is given, it is taken from the exit type's name, and it is null when the
        // exit type is null.
        this.exitPointSubType = exitPointType == null ? null : EnumHelper.getName(exitPointType, exitPointType);
        this.hashCodeCache = computeHashCode();
    }

    public ComponentLink(String fromComponentID, String toComponentID, TransactionExitPointType exitPointType, String exitPointSubType)
    {		
    	this.fromComponentID = fromComponentID;
     	this.toComponentID = toComponentID;
    	this.exitPointType = exitPointType;
    	this.exitPointSubType = exitPointSubType;
        this.hashCodeCache = computeHashCode();
    }

    public ComponentLink(String fromComponentID, String tid, String toComponentID, TransactionExitPointType exitPointType)
    {
    	this.fromComponentID = fromComponentID;
     	this.toComponentID = toComponentID;
    	this.exitPointType = exitPointType;
        this.exitPointSubType = exitPointType == null ? null : EnumHelper.getName(exitPointType, exitPointType);
        this.latestThreadAddId = tid;
        this.hashCodeCache = computeHashCode();
    }

    public ComponentLink(String fromComponentID, String tid, String toComponentID, TransactionExitPointType exitPointType, String exitPointSubType)
    {		
    	this.fromComponentID = fromComponentID;
     	this.toComponentID = toComponentID;
    	this.exitPointType = exitPointType;
    	this.exitPointSubType = exitPointSubType;
        this.latestThreadAddId = tid;
        this.hashCodeCache = computeHashCode();
    }

    /**
     * used for saving a fromComponent with a latest thread add id but no toComponent or exit point type
     * @param fromComponentID
     * @param tid
     */
    public ComponentLink (String fromComponentID, String tid)
    {
    	this.fromComponentID = fromComponentID;
    	this.toComponentID = null;
    	this.exitPointType = null;
    	this.exitPointSubType = null;
    	this.latestThreadAddId = tid;
        this.hashCodeCache = computeHashCode();
    }
    
    /**
     * Copies all fields of the given link.
     * @param clone
     */
    public ComponentLink(ComponentLink clone) {
    	this.fromComponentID = clone.fromComponentID;
     	this.toComponentID = clone.toComponentID;
     	this.latestThreadAddId = clone.latestThreadAddId;
    	this.exitPointType = clone.exitPointType;
    	this.exitPointSubType = clone.exitPointSubType;
        // The cached hash is copied rather than recomputed; this holds because it comes from the
        // same field values copied above.
        this.hashCodeCache = clone.hashCodeCache;
    }
    
    /**
     * Matches the shape the two-argument constructor builds: a thread id with no target and no
     * exit type.
     */
    public boolean isCapturingThreadFork() {
    	return (this.latestThreadAddId != null && this.toComponentID == null && this.exitPointType == null);
    }

	public String getLatestThreadAddId() {
		return latestThreadAddId;
	}

	public void setLatestThreadAddId(String latestTid) {
		this.latestThreadAddId = latestTid;
        this.hashCodeCache = computeHashCode();
	}
	
	public String getFromComponentID() {
		return fromComponentID;
	}

	public String getToComponentID() {
		return toComponentID;
	}
	
	public TransactionExitPointType getExitPointType()
	{
		return exitPointType;
	}

    public String getExitPointSubType()
    {
        return exitPointSubType;
    }

    @Override
    public boolean equals(Object obj) {

    	if (obj instanceof ComponentLink == false)
    	{
    		return false;
    	}

    	ComponentLink clink = (ComponentLink) obj;
        // The subtype is not compared, so two links that differ only in subtype are equal; exit
        // types are compared with ==, by reference.
        return  EqualsUtil.safeCompareStrings(fromComponentID, clink.getFromComponentID()) &&
                EqualsUtil.safeCompareStrings(toComponentID, clink.toComponentID) &&
                exitPointType == clink.exitPointType &&
                EqualsUtil.safeCompareStrings(latestThreadAddId, clink.latestThreadAddId);
    }

	@Override
	public int hashCode() {
		/* Cached for performance reason */
		return hashCodeCache;
	}
	/**
	 * Covers the same four fields that equals compares, with the subtype left out as well, so
	 * equal links get equal hashes; null fields are skipped.
	 */
	private int computeHashCode() {
        int result = 17;
        
		if (fromComponentID != null)
        {
            result = 37 * result + fromComponentID.hashCode();
        }
        
        if(exitPointType != null)
        {
        	result = 37 * result + EnumHelper.getHashCode(exitPointType);
        }
        
        if(toComponentID != null)
        {
        	result = 37 * result + toComponentID.hashCode();
        }
        
        if(latestThreadAddId != null)
        {
        	result = 37 * result + latestThreadAddId.hashCode();
        }
    	return result;
	}
	
	/**
	 * A length estimate: 30 plus the lengths of the source id, the exit type name, the target id
	 * and the thread id, where present. For example, source "12", an exit type named "HTTP",
	 * target "A7" and no thread id give 30 + 2 + 4 + 2 = 38.
	 */
	public int getMetricSegmentLength() {
		
		// Estimate: fixed allowance for separators and labels plus the variable parts
		int len = 30 + fromComponentID.length()
				+ (exitPointType != null ? EnumHelper.getName(exitPointType, exitPointType).length() : 0)
				+ (toComponentID != null ? toComponentID.length() : 0);
		if (latestThreadAddId != null) {
			len += latestThreadAddId.length();
		}
		return len;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
		sb.append("Component From[").append(fromComponentID).append("] Thread Chains [");
		if (latestThreadAddId != null)  {
			sb.append(latestThreadAddId);
		}
		// A null exit type or target is printed as the text null by StringBuilder.append.
		sb.append("], Exit Type [").append(exitPointType).append("] To [").append(toComponentID).append("]");
		return sb.toString();
	}

}
