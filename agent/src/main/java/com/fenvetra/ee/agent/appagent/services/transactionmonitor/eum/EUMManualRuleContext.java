/*
 * Captures one manual EUM injection rule as a transformation rule context. The constructor copies
 * the rule's output-stream pointer, header prefix, method name, all-BTs flag and target BT IDs.
 * isTargetBT then answers whether a given BT ID is covered, and equality and hashing let contexts
 * built from equivalent rules compare equal.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.controller.api.dto.EUMInjectionRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.HashSet;
import java.util.Set;

public class EUMManualRuleContext extends ATransformationRuleContext
{
	private final MethodInvocationDataGathererConfig outputStreamPointer;
	private final String headerPrefix;
	private final String outputStreamMethodName;
	private final boolean isTargetsAllBTs;
	/**
	 * Holds the target IDs as a set, so lookups take constant time and duplicates in the rule's
	 * array collapse; it stays empty when the rule gives no array.
	 */
	private final Set<Long> targetBTIDsSet = new HashSet<Long>();

	public EUMManualRuleContext(EUMInjectionRule eumRule)
	{
		outputStreamPointer = eumRule.getOutputStreamPointer();
		headerPrefix = eumRule.getHeaderPrefix();
		outputStreamMethodName = eumRule.getOutputStreamMethodName();
		isTargetsAllBTs = eumRule.isTargetsAllBTs();
		long[] targetBTIDsArray = eumRule.getTargetBTIDs();
		// A null array leaves the set empty, so only the all-BTs flag can then make isTargetBT
		// true.
		if (targetBTIDsArray != null)
		{
			for (int i = 0; i < targetBTIDsArray.length; i++)
			{
				targetBTIDsSet.add(targetBTIDsArray[i]);
			}
		}
	}

	@Override
	protected int _hashCode()
	{
		// Hashes only the ID set and the pointer, a subset of what _equals compares, so equal
		// contexts still hash alike; a null pointer leaves the set's hash unchanged.
		int result = targetBTIDsSet.hashCode();
		if (outputStreamPointer != null)
		{
			result = (result * 17) + outputStreamPointer.hashCode();
		}
		return result;
	}

	@Override
	protected boolean _equals(ATransformationRuleContext ruleContext)
	{
		// Assumes the argument is an EUMManualRuleContext; any other subtype makes this cast throw
		// ClassCastException.
		EUMManualRuleContext other = (EUMManualRuleContext) ruleContext;
		return EqualsUtil.safeCompareObjects(outputStreamPointer, other.outputStreamPointer) && EqualsUtil.safeCompareStrings(headerPrefix, other.headerPrefix)
				&& EqualsUtil.safeCompareStrings(outputStreamMethodName, other.outputStreamMethodName) && isTargetsAllBTs == other.isTargetsAllBTs && targetBTIDsSet.equals(other.targetBTIDsSet);
	}

	public boolean isTargetBT(long btID)
	{
		// Example: with the flag false and IDs {3, 7}, ID 7 gives true and ID 5 gives false; with
		// the flag true, every ID gives true.
		return isTargetsAllBTs || targetBTIDsSet.contains(btID);
	}

	/**
	 * @return the outputStreamPointer
	 */
	public MethodInvocationDataGathererConfig getOutputStreamPointer()
	{
		return outputStreamPointer;
	}

	/**
	 * @return the headerPrefix
	 */
	public String getHeaderPrefix()
	{
		return headerPrefix;
	}

	/**
	 * @return the outputStreamMethodName
	 */
	public String getOutputStreamMethodName()
	{
		return outputStreamMethodName;
	}
}
