/*
 * Captures an object graph reflectively as nested maps and turns those maps into transfer objects.
 * getAllFields records each object's String.valueOf under a placeholder key and reads its
 * non-static fields: primitives, strings and truncated arrays are stored as strings, nulls as
 * null, and other values as nested maps. The capture is bounded by a depth and a rough entry
 * budget. The two convert methods then read such maps recursively.
 */
package com.fenvetra.ee.agent.util.reflect;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transientoperations.ObjectRepresentation;
import com.fenvetra.ee.controller.api.dto.transientoperations.TreeNameValuePair;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintObjectUtility
{
	private static IADLogger logger = ADLoggerFactory.getLogger(PrintObjectUtility.class);
	/**
	 * Key holding each level's String.valueOf result; both converters lift it into the node's own
	 * value rather than listing it as a field.
	 */
	public static final String TO_STRING_PLACE_HOLDER = "#toString";
	public static final String TO_STRING_NOT_CAPTURED = "toString not captured";
	public static final int MAX_OBJECT_COUNT = 200;
	public static final int MAX_ARRAY_STRING_LENGTH = 200;

	
	public static boolean isFieldStringOrPrimitive(Class<?> clazz)
	{
		// Tests the declared field type, so a boxed or Object-typed field is not matched here and
		// becomes a nested map instead.
		return clazz.isPrimitive() || clazz.equals(String.class);
	}

	public static String arrayToString(Object obj)
	{
		if(obj==null || !obj.getClass().isArray())
		{
			return null;
		}
		
		String returnValue;
		// Each primitive array type needs its own Arrays.toString overload; the last branch
		// handles every reference array through the Object[] cast.
		if(obj instanceof byte[])
		{
			returnValue = Arrays.toString((byte[])obj);
		}
		else if(obj instanceof int[])
		{
			returnValue = Arrays.toString((int[])obj);
		}
		else if(obj instanceof float[])
		{
			returnValue = Arrays.toString((float[])obj);
		}
		else if(obj instanceof short[])
		{
			returnValue = Arrays.toString((short[])obj);
		}
		else if(obj instanceof long[])
		{
			returnValue = Arrays.toString((long[])obj);
		}
		else if(obj instanceof boolean[])
		{
			returnValue = Arrays.toString((boolean[])obj);
		}
		else if(obj instanceof double[])
		{
			returnValue = Arrays.toString((double[])obj);
		}
		else if(obj instanceof char[])
		{
			returnValue = Arrays.toString((char[])obj);
		}
		else
		{
			returnValue = Arrays.toString((Object[])obj);
		}
		return returnValue;
	}
	
	public static TreeNameValuePair convertMapOfMapsToNameValuePair(Map<String, Object> allFields)
	{		
		TreeNameValuePair node = new TreeNameValuePair();
		if(allFields == null)
		{
			node.setValue(String.valueOf(allFields));
			return node;
		}
		
		ArrayList<TreeNameValuePair> children = new ArrayList<TreeNameValuePair>();
		

		for (Map.Entry<String, Object> entry : allFields.entrySet())
		{
			Object fieldValue = entry.getValue();
			if(fieldValue instanceof String || fieldValue == null)
			{
				// The placeholder becomes this node's own value; other string or null entries
				// become leaf children, a null giving a child with a null value.
				if(entry.getKey().equals(TO_STRING_PLACE_HOLDER))
				{
					node.setValue(String.valueOf(entry.getValue()));
					continue;
				}

				TreeNameValuePair nvp = new TreeNameValuePair();
				nvp.setName(entry.getKey());
				nvp.setValue((String)fieldValue);
				children.add(nvp);
				continue;
			}
			Map<String, Object> innerMap = (Map<String, Object>) fieldValue;
			TreeNameValuePair nestedObject = convertMapOfMapsToNameValuePair(innerMap);
			nestedObject.setName(entry.getKey());
			children.add(nestedObject);
		}
		
		node.setChildren(children.toArray(new TreeNameValuePair[children.size()]));
		return node;
	}
	
	public static ObjectRepresentation convertMapOfMapsToObjectRepresentation(Map<String, Object> allFields)
	{		
		if(allFields == null)
		{
			return null;
		}
		
		ObjectRepresentation objectRepresentation = new ObjectRepresentation();
		Set<Map.Entry<String, Object>> entries = allFields.entrySet();
		
		ArrayList<String> primitiveFieldName = new ArrayList<String>();
		ArrayList<String> primitiveValues = new ArrayList<String>();
		ArrayList<String> complexFieldName = new ArrayList<String>();
		ArrayList<ObjectRepresentation> complexValues = new ArrayList<ObjectRepresentation>();

		// Names and values are added to paired lists in the same step, so index i of each name
		// array matches index i of its value array.
		for (Map.Entry<String, Object> entry : entries)
		{
			Object fieldValue = entry.getValue();
			if(fieldValue instanceof String)
			{
				if(entry.getKey().equals(TO_STRING_PLACE_HOLDER))
				{
					objectRepresentation.setToString((String)fieldValue);
				}
				else
				{
					primitiveFieldName.add(entry.getKey());
					primitiveValues.add((String)fieldValue);
				}

				continue;
			}
			// A null field is listed as a complex object with a null representation, unlike the
			// tree form, which makes it a leaf.
			if(fieldValue == null)
			{
				complexFieldName.add(entry.getKey());
				complexValues.add(null);
				continue;
			}
			Map<String, Object> innerMap = (Map<String, Object>) fieldValue;
			ObjectRepresentation nestedObject = convertMapOfMapsToObjectRepresentation(innerMap);
			complexFieldName.add(entry.getKey());
			complexValues.add(nestedObject);
		}
		objectRepresentation.setPrimitiveFieldNames(primitiveFieldName.toArray(new String[primitiveFieldName.size()]));
		objectRepresentation.setPrimitives(primitiveValues.toArray(new String[primitiveValues.size()]));
		objectRepresentation.setComplexObjectsFieldNames(complexFieldName.toArray(new String[complexFieldName.size()]));
		objectRepresentation.setComplexObjects(complexValues.toArray(new ObjectRepresentation[complexValues.size()]));
		return objectRepresentation;
	}
		
	
	public static Map<String, Object> getAllFields(Object obj, int depth)
	{
		//entry point for recursive method
		if(obj==null) {return null;}
		
		Map<String, Object> returnMap = new HashMap<String, Object>();
		getAllFieldsHelper(obj, depth, returnMap, 0);
		return returnMap;
	}
		
	private static int getAllFieldsHelper(Object obj, int depth, Map<String, Object> map, int parentSize)
	{
		//do toString
		String fieldToString = null;
		// String.valueOf calls the object's toString, which may throw; the fallback text is stored
		// instead so the capture continues.
		try{
		  	fieldToString = String.valueOf(obj);
			map.put(TO_STRING_PLACE_HOLDER, fieldToString);
		}catch(Exception ex){
			map.put(TO_STRING_PLACE_HOLDER, TO_STRING_NOT_CAPTURED);
			if(logger.isDebugEnabled())
			{
			  logger.debug("Error capturing toString on " + obj.getClass().getName());
			}
		}

		
		// Counts entries added by nested calls; when depth is 0 the method returns before
		// scanning, so a leaf map holds only the placeholder entry.
		int nestedObjectCount = 0;
		
		//stop after depth reached
		if(depth<=0) { return nestedObjectCount; }

		//get all fields(private and inherited too)
		List<Field> fields = new ArrayList<Field>();
		Class tmpClass = obj.getClass();
		// Collects subclass fields first, then superclass fields, stopping at the first class
		// whose name starts with "java". A boxed Integer field therefore gives a nested map
		// holding only the placeholder. A field with the same name as an earlier one overwrites
		// it, so the superclass value wins.
		while(tmpClass != null && !tmpClass.getName().startsWith("java")) //finding fields does not go deeper than java package
		{
			fields.addAll(Arrays.asList(tmpClass.getDeclaredFields()));
			tmpClass = tmpClass.getSuperclass();
		}
		
		//iterate through all fields
		for(Field field : fields)
		{
			if(Modifier.isStatic(field.getModifiers()))
			{
				continue;
			}
			//should not continue scanning if max object count reached
			if((parentSize + map.size() + nestedObjectCount > MAX_OBJECT_COUNT)) { break; }
			
			// The budget check above runs before each field and counts ancestors' entries, this
			// map and the nested entries so far; at 200 counted entries one more field is still
			// read, at 201 the loop ends.
			try {
				//access field
				field.setAccessible(true);
				Object fieldValue = field.get(obj);
				
				//array
				if(field.getType().isArray())
				{
					String arrayToString = arrayToString(fieldValue);
					//keep first = MAX_ARRAY_STRING_LENGTH chars
					if(arrayToString != null && arrayToString.length()>=MAX_ARRAY_STRING_LENGTH)
					{
						// e.g. a 250-character result becomes its first 200 characters plus
						// "...]"; a result of exactly 200 characters also gets the suffix.
						arrayToString = arrayToString.substring(0,MAX_ARRAY_STRING_LENGTH) +"...]";
					}
					map.put(field.getName(), arrayToString);
					continue;
				}
				
				//stop on primitives or strings
				if(isFieldStringOrPrimitive(field.getType()))
				{
					map.put(field.getName(), String.valueOf(fieldValue));
					continue;
				}
				
				//stop if null is found
				if(fieldValue == null)
				{
					map.put(field.getName(), (String)null);
					continue;
				}

				//go deeper
				HashMap<String, Object> nestedObject = new HashMap<String, Object>();
				// The child's parentSize includes everything counted so far, so one budget applies
				// across the whole graph; its returned count is added before the next field's
				// check.
				nestedObjectCount += getAllFieldsHelper(fieldValue, depth - 1, nestedObject, parentSize + map.size() + nestedObjectCount);
				map.put(field.getName(), nestedObject);
				
			} catch (Exception e) {
				if(logger.isDebugEnabled())
				{
				  logger.debug("Exception capturing field " + field.getName() + " on " + obj.getClass(),e);
				}
			}
		}
		
		// The returned count covers this map's entries, placeholder included, plus all nested
		// entries.
		return nestedObjectCount + map.size();
	}
	
}
