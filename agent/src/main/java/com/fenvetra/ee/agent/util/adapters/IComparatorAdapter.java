package com.fenvetra.ee.agent.util.adapters;

import java.util.Comparator;

/**
 * A comparator the agent's sorting helpers accept.
 */
public interface IComparatorAdapter<T> extends Comparator<T>
{
}
