/*
 * Flags, per thread, byte transformation in progress: any non-null thread-local value counts.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

public class ByteCodeTransformerHelper {
	public static ThreadLocal<Object> transformingBytes = new ThreadLocal<Object>();
	
	public static boolean isTransformingBytes()
	{
		return transformingBytes.get()!=null;
	}
}
