/*
 * Adapts an IByteCodeTransformer to the IJava9ClassFileTransformer callbacks. It also builds, by
 * reflection, the Java9ByteCodeTransformer that calls back into it. Both transform() overloads
 * pass every argument straight to the delegate.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.appagent.java9.IJava9ClassFileTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;

public class Java9TransformerFactory implements IJava9TransformerFactory, IJava9ClassFileTransformer
{
	private static final String JAVA9_TRANSFORMER_CLASS_NAME="com.fenvetra.ee.agent.appagent.java9.Java9ByteCodeTransformer";

	private final IByteCodeTransformer delegateTo;

	public Java9TransformerFactory(IByteCodeTransformer delegateTo)
	{
		this.delegateTo = delegateTo;
	}

	/**
	 * The extra module argument arrives as a plain Object and is passed through unchanged.
	 */
	public byte[] transform(
			final ClassLoader loader,
			final String className,
			final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain,
			final byte[] classfileBuffer,
			final Object module)
	{
		return this.delegateTo.transform(loader,
				className,
				classBeingRedefined,
				protectionDomain,
				classfileBuffer,
				module);
	}

	public byte[] transform(
			final ClassLoader loader,
			final String className,
			final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain,
			final byte[] classfileBuffer) throws IllegalClassFormatException
	{
		return this.delegateTo.transform(loader,
				className,
				classBeingRedefined,
				protectionDomain,
				classfileBuffer);
	}

	/**
	 * Loads the class by name relative to this class and calls its constructor that takes an
	 * IJava9ClassFileTransformer, passing this instance, so the new transformer's calls reach
	 * delegateTo. Any failure, such as a missing class or constructor, is logged and null is
	 * returned, so callers must handle null.
	 */
	@Override
	public ClassFileTransformer createClassFileTransformer(final IADLogger logger)
	{
		// Use reflection to create the Java9ByteCodeTransformer
		try
		{
			final Class<?> java9TransformerClass = ClassLoaderUtil.loadClass(this.getClass(), JAVA9_TRANSFORMER_CLASS_NAME);
			final Constructor<?> constructor = java9TransformerClass.getConstructor(IJava9ClassFileTransformer.class);
			return (ClassFileTransformer)constructor.newInstance(this);
		}
		catch ( Exception e)
		{
			// caught some sort of exception trying to create the java9 transformer class
			logger.error(String.format("Exception '%s' caught in createClassFileTransformer()", e.toString()), e);
		}

		return null;
	}
}
