package com.fenvetra.ee.agent.appagent.services.bciengine.asm.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNameUtils;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm.ClassMetaDataUtility;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.IRuntimeClassInfoHelper;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

public class RuntimeClassInfoMetaDataHelper implements IRuntimeClassInfoHelper 
{
	private final IClassMetaData classMetaData;
	private final IClassMetaDataManager	metaDataManager;
	
	public RuntimeClassInfoMetaDataHelper(IClassMetaData classMetaData, IClassMetaDataManager metaDataManager)
	{
		this.classMetaData = classMetaData;
		this.metaDataManager = metaDataManager;
	}

	// Performs this.isAssignableFrom(Class.forName(inName))
	public boolean isAssignableFrom(String inName) {
		// Convert to external name (x/X -> x.X).
		String name = ClassNameUtils.convertClassNameToExternalFormat(inName);
		// Look up metadata object for the named class.  If we cannot find it, then return.
		IClassMetaData subClassOrInterface = metaDataManager.getClassMetaData(name, classMetaData.getClassLoader());
		// A class that cannot be resolved through this class's loader is treated as not assignable
		// rather than raising an error.
		if (subClassOrInterface == null) {
			return false;
		}
		return classMetaData.isAssignableFrom(subClassOrInterface);
	}

	// Performs Class.forName(inName).isAssignableFrom(this)
	public boolean isAssignableTo(String inName) {
		// Convert to external name (x/X -> x.X).
		String name = ClassNameUtils.convertClassNameToExternalFormat(inName);
		// Look up metadata object for the named class.  If we cannot find it, then return.
		IClassMetaData subClassOrInterface = metaDataManager.getClassMetaData(name, classMetaData.getClassLoader(), false);
		// An unresolved target name yields false.
		if (subClassOrInterface == null) {
			return false;
		}
		return subClassOrInterface.isAssignableFrom(classMetaData);
	}

	/**
	 * This delegates to the same call as hasAnnotation, so the two currently give the same answer.
	 */
	public boolean hasDirectAnnotation(StringMatchBoot annotationName) 
	{
		return ClassMetaDataUtility.hasAnnotation(classMetaData, annotationName);
	}
	
	public boolean hasAnnotation(StringMatchBoot annotationName)
    {
		return ClassMetaDataUtility.hasAnnotation(classMetaData, annotationName);		
    }
	
	public boolean extendsFromClass(StringMatchBoot superClassFilter) 
	{
		return ClassMetaDataUtility.extendsFromClass(classMetaData, superClassFilter);
	}

	public boolean implementsInterface(StringMatchBoot interfaceName) 
	{
		return ClassMetaDataUtility.implementsInterface(classMetaData, interfaceName);
	}
	
	public boolean implementsInterface(String interfaceName) 
	{
		return ClassMetaDataUtility.implementsInterface(classMetaData, interfaceName);
	}

	public boolean matchString(StringMatchBoot className) 
	{
		return className.matchString(classMetaData.getName());
	}
	
	public String getClassName() {
		return classMetaData.getName();
	}

	// Returns true if the specified class is equal to this one, or if the specified class is of the same
	// type as this one.
	public boolean equalsOrIsAssignableFrom(String inName) 
	{
		return ClassMetaDataUtility.equalsOrIsAssignableFrom(classMetaData, inName);
	}
	
	/**
	 * The supplied initial names are not used; the result comes only from the class metadata.
	 */
	public String[] getAllInterfaceNames(String[] initialInterfaceNames)
	{
		return classMetaData.getAllInterfaceNames();
	}

	/**
	 * True for annotations, enums and interfaces.
	 */
	public boolean isNonClassType()
	{
		return classMetaData.isAnnotation() || classMetaData.isEnum() || classMetaData.isInterface();
	}

}
