/*
 * Reads the JVM's class-loading MXBean once at construction and reports how many classes are
 * loaded. If the bean cannot be obtained, it reports zero.
 */
package com.fenvetra.ee.agent.appagent.services.management;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JVMClassLoadingInfoProvider {
	public static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.management.JVMClassLoadingInfo");
	private ClassLoadingMXBean classLoadingBean;
	
	@Inject
	public JVMClassLoadingInfoProvider(){
		try{
			classLoadingBean = ManagementFactory.getClassLoadingMXBean();
		}catch (Exception ex){
			logger.error("ClassLoadingMXBean unavailable", ex);
		}
		
	}

	public int getNumberOfClassesLoaded(){
		// A result of zero means either the bean was unavailable or no classes are loaded, and
		// callers cannot tell these apart.
		return (classLoadingBean != null ? classLoadingBean.getLoadedClassCount() : 0);
	}
}
