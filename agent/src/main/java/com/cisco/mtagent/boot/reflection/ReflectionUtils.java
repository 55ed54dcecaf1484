/*
 * Looks up Method and Field objects by name on a given class, makes them accessible, caches them
 * in one concurrent map, then invokes them or reads and writes them for callers such as the
 * reflection chain code. Lookup tries the class's own declared members first and falls back to
 * public ones, inherited included. Only members that were made accessible end up in the cache.
 */
package com.cisco.mtagent.boot.reflection;

import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.utils.BootUtilsV9;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection access helpers backed by a cache of Method and Field objects.
 * 
 * All access to Method and Field objects is kept in these helper methods, so other code
 * does not depend on the Method and Field API directly.
 */
public class ReflectionUtils {
	public ReflectionUtils() {
		reflectionCache = new ConcurrentHashMap<String, AccessibleObject>();
	}
	private final Map<String, AccessibleObject> reflectionCache;
	/**
	 * Empty argument arrays used to look up and invoke no-argument methods.
	 */
	private final Class[] NO_CLASS = new Class[0];
	private final Object[] NO_OBJECT = new Object[0];


	/**
	 * The key joins the class hash code, the member name and the simple names of the argument
	 * types. A class with hash code 42 and get(String, int) gives "42:get:,String,int"; a
	 * no-argument get gives "42:get:".
	 */
	private String getReflectionCacheKey(Class cl, String name, Class[] types) {
		StringBuilder typeBuf = new StringBuilder();

		if (types != null) {
			for (Class type : types) {
				typeBuf.append("," + type.getSimpleName());
			}
		}

		return cl.hashCode() + ":" + name + ":" + typeBuf;
	}
	
	public Object executeMethod(String name, Class cl) throws Exception {
		return executeMethod(name, cl, null);
	}
	
	public Object executeMethod(String name, Object inst) throws Exception {
		return executeMethod(name, inst.getClass(), inst);
	}
	
	public Object executeMethod(String name, Class cl, Object inst) throws Exception {
		return executeMethod(name, cl, inst, NO_CLASS, NO_OBJECT);
	}
	
	public Object executeMethod(String name, Object inst, Class[] argTypes, Object[] argValues) throws Exception {
		return executeMethod(name, inst.getClass(), inst, argTypes, argValues);
	}

	
	public Object executeMethod(String name, Class cl, Object inst, Class[] argTypes, Object[] argValues) throws Exception {
		return getMethod(name, cl, argTypes).invoke(inst, argValues);
	}
	
	/**
	 * getDeclaredMethod finds any access level but only on this class. On failure, getMethod
	 * searches public methods including inherited ones, and its exception propagates if neither
	 * matches.
	 */
	private Method getMethodFromClass(String name, Class cl, Class[] argTypes) throws Exception {
		Method method = null;
		
		try {
			method = cl.getDeclaredMethod(name, argTypes);
		}
		catch (Exception ee) {
			method = cl.getMethod(name, argTypes);
		}
		
		return method;
	}
	
	/**
	 * On Java 9+ a module may refuse setAccessible. Only when the exception text names
	 * InaccessibleObjectException and BootUtilsV9 is initialised are the class's modules updated
	 * and the call retried once. Any other failure, or a failed retry, propagates.
	 */
	private void setMethodAccessible(Method method, Class cl) {
		try {
			method.setAccessible(true);
		
		}
		catch (Exception e) {
			if (! e.toString().contains("InaccessibleObjectException") || ! BootUtilsV9.isInitted()) {
				throw e;
			}
			Logger.getLogger().log("Attempting to fix InaccessibleObjectException error for Java 9+ for method " + cl.getName() + "." + method.getName()); 

	    	BootUtilsV9.updateModulesForV9(cl);

			method.setAccessible(true);
			
			Logger.getLogger().log("Fixed InaccessibleObjectException error for Java 9+ for method " + cl.getName() + "." + method.getName()); 
		}	
	}
	
	/**
	 * On a cache miss the method is found and made accessible, and only then cached. A failed
	 * lookup or access change therefore leaves nothing cached, and the next call tries again.
	 */
	public Method getMethod(String name, Class cl, Class[] argTypes) throws Exception {
		String key = getReflectionCacheKey(cl, name, argTypes);
		Method method = (Method)reflectionCache.get(key);

		if(method == null) {
			method = getMethodFromClass(name, cl, argTypes);
			setMethodAccessible(method, cl);
			reflectionCache.put(key, method);
		}
		
		return method;
	}
	
	public Object getFieldValue(String name, Object inst) throws Exception {
		return getFieldValue(name, inst.getClass(), inst);
	}
	
	public Object getFieldValue(String name, Class cl) throws Exception {
		return getFieldValue(name, cl, null);
	}
	
	public void setFieldValue(String name, Class cl, Object inst, Object value) throws Exception {
		Field field = getField(name, cl);
		field.set(inst, value);
	}
	
	/**
	 * A null instance reads a static field.
	 */
	public Object getFieldValue(String name, Class cl, Object inst) throws Exception {
		Field field = getField(name, cl);
		return field.get(inst);
	}
	
	/**
	 * Fields use the same cache as methods, with a field-prefixed key and no argument types. The field is
	 * made accessible before it is cached.
	 */
	public Field getField(String name, Class cl) throws Exception {
		String key = "field:" + getReflectionCacheKey(cl, name, null);
		Field field = (Field)reflectionCache.get(key);

		if(field == null) {
			try {
				field = cl.getDeclaredField(name);
			}
			catch (Exception ee) {
				field = cl.getField(name);
			}
			
			field.setAccessible(true);
			reflectionCache.put(key, field);
		}
		
		return field;
	}
}
