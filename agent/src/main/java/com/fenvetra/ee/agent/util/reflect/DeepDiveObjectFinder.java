package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Utility to scan an object model for a specific object instance. It 
 * scans the rootObject instance passed to it via reflection to locate an
 * instance which is of a type from a list of classes passed to it 
 * 
 */
public class DeepDiveObjectFinder
{
	private static ILogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DeepDiveObjectFinder");
	

	/**
	 * Assigns the static logger, so the new logger applies to every instance.
	 */
	public void setLogger(ILogger logger)
	{
		this.logger = logger;
	}
	/**
	 * Return the target object instance by reflectively looking at the fields and invoking them in a cascade
	 * 
	 * @param input The root object to sift 
	 * @param fields Location of the field from the root class to get to the target object
	 * @return The target object which we found in the object. Null if not present
	 * @throws IllegalAccessException 
	 */
	public Object getObjectFromFieldLocation(Object input, List<Field> fields)
	throws IllegalAccessException
	{
		if(fields == null)
		{
			return null;
		}
		// Follows the fields in order. Each value becomes the input for the next field, and the
		// last value is returned. An empty list returns null, and a null value partway along
		// reaches fld.get with a null input.
		int inx = 0;
		while(inx < fields.size())
		{
			Field fld = fields.get(inx);
			Object targetObject = fld.get(input);
			if(inx == fields.size() -1)
			{
				return targetObject;
			}
			input = targetObject;
			inx++;
		}
		return null;
	}
	
	/**
	 * Scan rootObject for an instance of <code>toScanFor</code> whose class is contained in
	 * <code>classList</code>.
	 * 
	 * <p>Implemented as a ordered recursive algorithm that starts at layer 1. At layer 1 the algorithm
	 * checks if any field (declared in this object and super-classes) of rootObject is of such a type
	 * (i.e. instanceOf) a class in the classList. If not we go deeper to layer 2 and so on until we get to
	 * <code>maxDepthToScan</code> levels. 
	 * 
	 * @param rootObject Root object to scan
	 * @param maxDepthToScan Depth to scan for the required type 
	 * @param toScanFor Type the underlying object must be assignable to
	 * @param classList Classes whose instance we are looking for
	 * @param locationMap Saves a path to the field location to this underlying object. This is of interest
	 * when the root object changes and matching is required for the new root object
	 * 
	 * @return The underlying object, or null if none was found
	 * 
	 * @throws IllegalAccessException If a field cannot be read
	 */
	public Object findUnderlyingObject(Object rootObject, int maxDepthToScan, Class toScanFor, IClassList classList, Map<Class, List<Field>> locationMap) throws IllegalAccessException
	{
		// Zero or a negative depth returns null without reading rootObject, so a null root is only
		// dereferenced when the depth is 1 or more.
		if(maxDepthToScan < 1)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug(" Max depth to scan for is set to [" + maxDepthToScan + " , i.e. < 1, returning null" );
			}
			return null;
		}
		LinkedList<Field> fields = new LinkedList<Field>();
		Object underlyingObject = _findUnderlyingObjectRecursive(rootObject, maxDepthToScan, 1, toScanFor, classList, fields);
		if((underlyingObject != null) && (locationMap != null))
		{
			// The path is stored per root class so that getObjectFromFieldLocation can later
			// replay it on another root of the same class. A second match for the same class
			// overwrites the earlier path.
			locationMap.put(rootObject.getClass(), fields);
			if(logger.isDebugEnabled())
			{
				printLocation(rootObject.getClass());
			}
		}
		return underlyingObject;
	}
	
	private void printLocation(Class clazz)
	{
		try
		{
			String location = ReflectionUtility.getCodeSource(clazz);
			logger.debug("[" + clazz + "] loaded from " + location);
		}
		catch(Exception e)
		{
			logger.error("Error in finding location of class [" + clazz + "] " , e);
		}
	}

	/**
	 * Depth-first search: the current object's own fields are checked before any of them is
	 * entered. The match is appended to fields and each enclosing field is put at the front on the
	 * way back, so fields ends up ordered from the root down.
	 */
	private Object _findUnderlyingObjectRecursive(Object targetObject, int maxDepthToScan, int currentLevel, Class toScanFor, IClassList classList, LinkedList<Field> fields)
	throws IllegalAccessException
	{
		Class targetClass = targetObject.getClass();
		List<Field> declaredFields = ReflectionUtility.getDeclaredFields(targetClass, true);
		Object underlyingObject = scanForUnderlyingObjectAtCurrentLevel(targetObject, declaredFields, currentLevel, toScanFor, classList, fields);
		if(underlyingObject == null)
		{
			// Reaching maxDepthToScan stops the descent, so a depth of 1 checks only the root's
			// direct fields.
			if(currentLevel == maxDepthToScan)
			{
				return underlyingObject;
			}
			for(Field declaredField : declaredFields)
			{
				// The same filter as the level scan, so primitives, arrays, maps, collections and
				// java.util.logging Loggers are never entered.
				if(checkIfTobeFiltered(declaredField.getType()))
				{
					continue;
				}
				Object nextLevelObject = declaredField.get(targetObject);
				if(nextLevelObject == null)
				{
					continue;
				}
				underlyingObject = _findUnderlyingObjectRecursive(nextLevelObject, maxDepthToScan, currentLevel + 1, toScanFor, classList, fields);
				if(underlyingObject != null)
				{
					fields.addFirst(declaredField); //ll preferred coz we need to return the nested fields
					if(logger.isDebugEnabled())
					{
						logger.debug("For [" + nextLevelObject.getClass() + "] @level[" + currentLevel + "] added Field [" + declaredField + "] ");
					}
					// Every level stops at the first hit, so later siblings cannot add fields to the
					// shared list or replace the returned object.
					return underlyingObject;
				}
			}
		}
		return underlyingObject;
	}

	private Object scanForUnderlyingObjectAtCurrentLevel(Object targetObject, List<Field> declaredFields, int currentLevel, Class toScanFor, IClassList classList, LinkedList<Field> fields)
	throws IllegalAccessException
	{

		if(logger.isTraceEnabled())
		{
			logger.trace("\n Level [" + currentLevel + "], Target[" + targetObject.getClass() + "]\n Fields[" + declaredFields + "]");
		}
		for(Field declaredField : declaredFields)
		{
			Class<?> fieldType = declaredField.getType();
			if(checkIfTobeFiltered(fieldType))
			{
				continue;
			}
			if(logger.isTraceEnabled())
			{
				logger.trace("Matching " + fieldType + " if instance of Connection");
			}
			Object potentialConnection = declaredField.get(targetObject);
			// A match must be non-null, assignable to toScanFor, and have a runtime class accepted
			// by classList. An assignable value the list rejects is skipped and is not searched at
			// this level.
			if((potentialConnection != null) && ReflectionUtility.isAssignableFrom(toScanFor, potentialConnection))
			{
				//check if this is a driver connection instance
				if(classList.isContained(potentialConnection.getClass()))
				{
					//ll be refering to this later
					fields.add(declaredField);
					if(logger.isDebugEnabled())
					{
						logger.debug("Found [" + potentialConnection.getClass() + "]  for Class[" + targetObject.getClass() + "], ** @Level [" + currentLevel + "], @[" + targetObject.getClass() + "] @Field[" + declaredField +  "] **" );
					}
					return potentialConnection;
				}
				if(logger.isTraceEnabled())
				{
					logger.trace("[" + fieldType + "] not of type Driver Connection");
				}
				continue;
			}
			if(logger.isTraceEnabled())
			{
				logger.trace("Object is null or not of type connection");
			}
		}
		return null;
	}
	
	/**
	 * We are reflectively scanning a potentially deep network of objects. So while we are at 
	 * it let us filter for a few known types.Filtering for primitives, arrays, collections, maps
	 * and loggers reflectively.
	 */
	private boolean checkIfTobeFiltered(Class<?> fieldType)
	{
		// A non-null component type means the field is an array.
		return  fieldType.isPrimitive() || 
		(fieldType.getComponentType() != null) ||
		AgentReflectionUtility.isAssignableFrom(Logger.class, fieldType) ||
		AgentReflectionUtility.isAssignableFrom(Map.class, fieldType) ||
		AgentReflectionUtility.isAssignableFrom(Collection.class, fieldType);
	}
}
