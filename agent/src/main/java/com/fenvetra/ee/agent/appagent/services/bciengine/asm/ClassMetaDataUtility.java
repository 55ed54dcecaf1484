package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaData;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Utility class used by instrumentation service(s) to help determine if
 * a class meets certain requirements. Example: extends or direct annotation.
 * 
 * Has no constructor.
 */
public abstract class ClassMetaDataUtility extends Types {

	/**
	 * Returns true if this clas extends or more classes extend this super class
	 * @param superClassMatchData Give example: "atg.servlet.pipeline.Ve" (VeEntryServlet) 
	 */
	public static boolean extendsFromClass(IClassMetaData metaData, StringMatchBoot superClassMatchData )
	{ 
		// Object has no superclass, so matching stops before getSuperClass would return null.
		if(true == metaData.getName().equals("java.lang.Object"))
			return false;
		
		IClassMetaData superClass = metaData.getSuperClass();
		if((null == superClass) || (true == StringOperations.isEmpty(superClass.getName())))
		{
			return false;
		}
		else
		{
			if(true == superClassMatchData.matchString(superClass.getName()))
			{
				return true;
			}
			else
			{
				// Recursion depth equals the hierarchy depth, with no MAX_DEPTH guard; a cyclic
				// super chain would overflow the stack.
				return extendsFromClass(superClass, superClassMatchData);
			}
		}		
	}
	
	/**
	 * Returns true if this class directly has the given annotation. 
	 * Inherited annotations are not considered.
	 * 
	 * This is useful to test for string util annotations such as @WebServlet, @WebService, etc... which are notcompile time type annotations.
	 * 
	 * @param annotationNameData Example: "javax.jws.WebService", "javax.servlet.".
	 */
	public static boolean hasDirectAnnotation(IClassMetaData metaData, StringMatchBoot annotationNameData)
	{
		// Assumes getDirectAnnotations never returns null. ClassMetaData returns an empty array
		// rather than null.
		String [] annos = metaData.getDirectAnnotations();
		for(int i = 0; i < annos.length; i++ )
		{
			if(true == annotationNameData.matchString(annos[i]))
			{
				return true;
			}
		}		
		return false;
	}	
		
		
	/**
	 * Checks if a given class or any of its superclasses directly has an annotation.
	 */
	public static boolean hasAnnotation(IClassMetaData classMetaData, StringMatchBoot annotationCls)
	{
		// Object carries no relevant annotations and ends the upward walk.
		if (classMetaData == null || classMetaData.getName().equals("java.lang.Object"))
			return false;
		
		for (String annotation : classMetaData.getDirectAnnotations())
		{
			if (annotationCls.matchString(annotation))
				return true;
		}
		
		IClassMetaData superClass = classMetaData.getSuperClass();
		if (superClass != null)
		{
			return hasAnnotation(superClass, annotationCls);
		}
		else
		{
			return false;
		}
	}	
	
	/**
	 * Returns true if the given matchIntfData interface is implemented by cmd or any of its base/super classes
	 */
	public static boolean implementsInterface(IClassMetaData cmd, StringMatchBoot matchIntfData)
	{
		// getAllInterfaceNames already includes super-interfaces and interfaces inherited from
		// superclasses, so a flat scan is enough.
		String[] interfaceNames = cmd.getAllInterfaceNames();
		for(String interfaceName : interfaceNames)
		{
			if(true == matchIntfData.matchString(interfaceName))
			{
				return true;
			}
		}
		return false;

	}
	
	/**
	 * Returns true if the given matchIntf interface is implemented by cmd or any of its base/super classes
	 */
	public static boolean implementsInterface(IClassMetaData cmd, String matchIntf)
	{
		String[] interfaceNames = cmd.getAllInterfaceNames();
		for(String interfaceName : interfaceNames)
		{
			// Exact match on the external dotted form, for example "java.io.Serializable".
			if(interfaceName.equals(matchIntf))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns whether the given {@link IClassMetaData} is exactly the given class or if the given IClassMetaData implements or extends from the given class.
	 */
	public static boolean equalsOrIsAssignableFrom(IClassMetaData cmd, String className)
	{
		// The given cmd equals that class
		if (cmd.getName().equals(className))
			return true;
		// The given cmd implements the interface in its interface tree.
		if (implementsInterface(cmd, className))
			return true;
		// The given cmd extends the given class.
		if (extendsFromClass(cmd, className))
			return true;
		// Not found
		return false;
	}
	
	/**
	 * This utility methods checks if the specified class associated with the classMetaData has 
	 * a parent with superClassName (full-qualified). If it does than the method 
	 * returns true, false otherwise.
	 * 
	 * @param cmd - <code>IClassMetaData</code> instance
	 * @param superClassName - full qualified name of a super class the instrumented class should have
	 *  
	 * @return boolean true if instrumented class has a parent with <code>superClassName</code> name, false otherwise
	 * 
	 */
	public static boolean extendsFromClass(final IClassMetaData cmd, final String superClassName) {
		
		if(cmd.getName().equals("java.lang.Object")) {
			return false;
		}
		
		final IClassMetaData superClass = cmd.getSuperClass();
		if(null == superClass || StringOperations.isEmpty(superClass.getName())) {
			return false;
		}
		
		// Exact match only, so superClassName must be fully qualified in dotted form.
		if(superClass.getName().equals(superClassName)) {
			return true;
		}
		
		return extendsFromClass(superClass, superClassName);
	}
}
