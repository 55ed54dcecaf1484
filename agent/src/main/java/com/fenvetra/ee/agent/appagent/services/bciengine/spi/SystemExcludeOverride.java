/*
 * Wraps a string-match exclude pattern with its dots turned into slashes; two overrides are equal
 * when their normalised patterns are equal.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.util.collections.HashCodeUtil;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class SystemExcludeOverride
{
    /**
     * Not final, but assigned only in the constructor.
     */
    private StringMatchBoot excludeDefinition;
	
	public SystemExcludeOverride(StringMatchBoot excludeDefinition)
	{
        // replace "." with "/" so there's no difference for later comparisons
        this.excludeDefinition = new StringMatchBoot(excludeDefinition.getMatchType(), excludeDefinition.getMatchPattern().replace(".", "/"));
	}

	
	public StringMatchBoot getExcludeDefinition()
	{
		return this.excludeDefinition;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Uses instanceof, so null gives false and subclass instances can be equal, unlike
		// OverridableExclude's exact-class check.
		if (o instanceof SystemExcludeOverride)
		{
			SystemExcludeOverride other = (SystemExcludeOverride)o;
			return this.excludeDefinition.equals(other.getExcludeDefinition());
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same single field that equals compares.
		return HashCodeUtil.calculateHashCode(excludeDefinition);
	}
	
	@Override
	public String toString() {
		return "System Exclude Definition-" + excludeDefinition;
	}
}
