/*
 * Error object reporting that a bounded collection exceeded its limit, built from the offending
 * BoundsEnforcer. The display name is a fixed prefix plus the enforcer's property name. The
 * summary starts with Warning or Error depending on the policy and ends with the enforcer's
 * toString. The error key compares enforcers by identity, so overflows from the same enforcer
 * share a key. The unique key, event key and event detail all reuse the display name.
 */
package com.fenvetra.ee.agent.util.bounded.collections;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

public class BoundedCollectionOverflowError extends AErrorObject {

	BoundsEnforcer boundsEnforcer;
	
	private final String displayName;
	private final String summary;
	
	/**
	 * hashCode and equals both come from the same enforcer, so equal keys always share a hash
	 * code.
	 */
	private class OverflowErrorKey implements ErrorKey {

		final BoundsEnforcer boundsEnforcer;
		
		OverflowErrorKey (BoundsEnforcer boundsEnforcer) {
			super();
			this.boundsEnforcer = boundsEnforcer;
		}
		
		@Override
		public int hashCode() {
			return boundsEnforcer.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			boolean bReturn = this == o;
			if (!(bReturn)) {
				if(o instanceof OverflowErrorKey) {
					OverflowErrorKey other = (OverflowErrorKey) o;
					bReturn = this.getBoundsEnforcer() == other.getBoundsEnforcer();
				}
			}
			
			return bReturn;
		}

		private BoundsEnforcer getBoundsEnforcer() {
			return boundsEnforcer;
		}
	
	}
	
	public BoundedCollectionOverflowError(BoundsEnforcer boundsEnforcer) {
		super(boundsEnforcer);
		this.boundsEnforcer = boundsEnforcer;
		
		// Read once here, so a later policy change does not alter this error's summary.
		BoundsPolicy policy = boundsEnforcer.getPolicyToUse();
		
		// A null property name is concatenated as the text "null".
		displayName = "com.fenvetra.BoundedCollectionOverflowError - " + boundsEnforcer.getBoundsPropertyName();
		summary = createSummaryText(policy, boundsEnforcer);
	}
	
	private static String createSummaryText(BoundsPolicy policy, BoundsEnforcer boundsEnforcer) {
		StringBuilder sb = new StringBuilder();
		// For example, WARN_IF_BOUND_EXCEEDED gives "Warning - Overflow for <enforcer>", and any
		// other policy gives "Error - Overflow for <enforcer>".
		if (policy == BoundsPolicy.WARN_IF_BOUND_EXCEEDED) {
			sb.append("Warning");
		}
		else {
			sb.append("Error");
		}
		
		sb.append(" - Overflow for " + boundsEnforcer);
		
		return sb.toString();
	}
			
	@Override
	public ErrorType getType() {
		return ErrorType.AGENT_INTERNAL_ERROR;
	}

	@Override
	public boolean matchName(String name) {
		// Matches against the enforcer's toString, not against the display name.
		return this.boundsEnforcer.toString().equals(name);
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public ErrorKey getErrorKey() {
		// A new key is created on each call, but keys for the same enforcer are equal.
		return new OverflowErrorKey(boundsEnforcer);
	}

	@Override
	public String getUniqueKeyString() {
		return displayName;
	}

	
	@Override
	public String getEventSummary() {
		return summary;
	}


	@Override
	public String getKeyForEventDetail() {
		return displayName;
	}


	@Override
	public String getEventDetail() {
		return displayName;
	}

}
