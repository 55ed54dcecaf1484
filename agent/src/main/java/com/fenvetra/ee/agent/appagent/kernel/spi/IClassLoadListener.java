package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * This interface is implemented by agent dynamic services to listen to when a class is loaded into its first Class Loader.
 * 
 */
public interface IClassLoadListener
{
	/**
	 * This class is called when the class is first loaded into ANY ClassLoader in the JVM.
	 * @param className
	 */
	void loadedClass(String className);
}
