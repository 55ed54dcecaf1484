/*
 * Tests, sets or clears bit i of a short bitmask, with 0 as the lowest bit.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

public class BinaryUtils
{
	public static boolean isShortBitSet(short n, short i)
	{
		return ((n & ((long) 1 << i)) != 0);
	}

	public static short setShortBit(short n, short i)
	{
		return (short) (n | 1 << i);
	}

	public static short clearShortBit(short n, short i)
	{
		return (short) (n & ~(1 << i));
	}

}
