/*
 * Class membership test; DeepDiveObjectFinder accepts a candidate only if isContained returns
 * true.
 */
package com.fenvetra.ee.agent.util.reflect;

public interface IClassList
{
	
	public boolean isContained(Class clazz);
}
