/*
 * Turns JMX attribute values into MBeanAttribute records and reads or invokes MBean values by a
 * path-style name. buildMBeanAttributes walks a value recursively through arrays,
 * TabularDataSupport, Map, CompositeData and bean getters, naming each nested value with ".", ":"
 * and "[i]" segments and stopping at jmxMbeanQueryDepth. getMBeanAttributeValue uses
 * EscapedStringTokenizer to parse that same syntax and walk back down to one nested value. Names
 * containing "(" that are not declared attribute names are run as MBean operations, with their
 * parsed signatures kept in operationCache. The convert methods parse string input into the
 * primitive type that an attribute or operation declares.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.util.string.EscapedStringTokenizer;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularDataSupport;

/**
 * Scoped as an injection singleton, so callers of the injected instance share the depth setting
 * and operationCache.
 */
@SuppressWarnings({ "unchecked" })
@Singleton
public class JMXMBeanHelper
{
    // Errors caught during the recursive walk are logged here and not rethrown, so one bad value
    // never aborts the caller.
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXMBeanHelper");

    // Default limit for querying attribute values.
    public static final int                     DEFAULT_JMX_QYERY_TIMEOUT_LIMIT = 5;
    private long                     jmxQueryTimeoutLimit            = DEFAULT_JMX_QYERY_TIMEOUT_LIMIT;

    // Initial query depth. The walk starts at depth 1, so a limit of 5 expands values at depths 1
    // to 4 and reports depth 5 as a leaf.
    public static int JMX_MBEAN_QUERY_DEPTH_DEFAULT = 5;
    // Maximum depth to which nested MBean attribute values are expanded.
    private volatile int                          jmxMbeanQueryDepth               = JMX_MBEAN_QUERY_DEPTH_DEFAULT;
    // Keyed by the full operation string, parameter text included, so each distinct string is
    // parsed only once; nothing in this class removes entries.
    private Map<String, MBeanInvokeObject> operationCache                   = new HashMap<String, MBeanInvokeObject>();

    // Path separators: "." marks a getter, ":" a map or composite key, and "[" "]" an array or
    // table index.
    private static final String ATTRIBUTE_NAME_DELIMITERS = ".:[]";
    // Prefixed to separator characters inside map and composite keys, so a key such as "a.b" is
    // not split when the path is read back.
    private static final char ATTRIBUTE_NAME_ESCAPE_CHAR = '\\';
    
    // Scrubber in case the MBean contains sensitive data
    private final SensitiveDataScrubber  dataScrubber;

    // The scrubber is applied to every top-level record before it is added to the caller's list.
    @Inject
    public JMXMBeanHelper(SensitiveDataScrubber dataScrubber) {
        super();
        this.dataScrubber = dataScrubber;
    }

    // Starts the walk at depth 1 with no parent map, so the result lands in the list as one
    // record. Only a primitive or string leaf keeps the info's writable flag; any expanded value
    // is added with writable false.
    public void buildMBeanAttributes(String attributeName, Object attributeValue, List<MBeanAttribute> mBeanAttributeList, MBeanAttributeInfo mBeanAttributeInfo)
    {
        buildMBeanAttributes(attributeName, attributeValue, mBeanAttributeList, null, mBeanAttributeInfo.isWritable(), 1);
    }

    // A null map means this is the top level, so the result becomes an MBeanAttribute in the list.
    // Otherwise the value goes into the parent's map under its full path name. Every container
    // builds its own childMap, recurses into it, and then adds itself with that map as its value.
    // Children always receive a non-null map, so only the top call ever appends to the list.
    private void buildMBeanAttributes(String attributeName, Object attributeValue, List<MBeanAttribute> mBeanAttributeList, Map<String, Object> mBeanAttributesMap, boolean writeable, int curDepth)
    {
        // Null values produce no entry at all, either in the list or in a parent map.
        if (attributeValue == null)
        {
            // can't build from get nothing
            return;
        }

        try
        {
            // At the limit, numbers and strings are still typed, but any other object is flattened
            // to its toString with the class name as its type. With a limit of 5, a map nested
            // four levels below the top attribute is reported as text.
            if (curDepth >= jmxMbeanQueryDepth)
            {
                if (!checkAndAddPrimitivesAndString(attributeName, attributeValue, mBeanAttributeList, mBeanAttributesMap, writeable))
                {
                    addMBeanAttribute(attributeName, attributeValue.getClass().getName(), attributeValue.toString(), mBeanAttributeList, mBeanAttributesMap, writeable);
                }
                // reached the bottom. return. no need to go further.
                return;
            }

            // Numbers, booleans and strings are leaves at any depth.
            if (checkAndAddPrimitivesAndString(attributeName, attributeValue, mBeanAttributeList, mBeanAttributesMap, writeable))
            {
                return;
            }

            // Array elements are named name[0], name[1], and so on; the array itself is always
            // reported as not writable.
            if (attributeValue.getClass().isArray())
            {
                boolean childWriteable = false;
                Map<String, Object> childMap = new HashMap<String, Object>();
                getArrayValue(attributeName, attributeValue, mBeanAttributeList, childMap, writeable, curDepth);
                addMBeanAttribute(attributeName, attributeValue.getClass().getName(), childMap, mBeanAttributeList, mBeanAttributesMap, childWriteable);
                return;
            }
            else if (attributeValue instanceof TabularDataSupport)
            {
                // This check comes before the Map branch because TabularDataSupport also
                // implements Map. Hitting Map first would name rows with ":" instead of the
                // "[...]" form the reader expects.
                boolean childWriteable = false;
                Map<String, Object> childMap = new HashMap<String, Object>();
                TabularDataSupport tableData = (TabularDataSupport) attributeValue;
                Set<Object> keySet = tableData.keySet();
                for (Object index : keySet)
                {
                    // Each row key is a List of index values, and its toString gives names such as
                    // "Attr[x]". This matches the string that the "[" case of
                    // getMBeanAttributeValue compares against.
                    buildMBeanAttributes(attributeName + index.toString(), tableData.get(((List<?>) index).toArray()), mBeanAttributeList, childMap, childWriteable, curDepth + 1);
                }
                // The table's own bean properties are walked as well. They start at curDepth + 1,
                // and buildGetters adds one more level for each property.
                buildGetters(attributeName, attributeValue, mBeanAttributeList, childMap, childWriteable, curDepth + 1);
                addMBeanAttribute(attributeName, attributeValue.getClass().getName(), childMap, mBeanAttributeList, mBeanAttributesMap, childWriteable);
                return;
            }
            else if (attributeValue instanceof Map)
            {
                boolean childWriteable = false;
                Map<String, Object> childMap = new HashMap<String, Object>();
                Map mapData = (Map) attributeValue;
                Set<Object> keySet = mapData.keySet();
                for (Object key : keySet)
                {
                	// Only String keys are escaped; any other key is appended through its
                	// toString.
                	Object escapedKey = key;
                	if (escapedKey instanceof String)
                	{
                    	escapedKey = EscapedStringTokenizer.addEscapeCharsToString((String) key, ATTRIBUTE_NAME_DELIMITERS, ATTRIBUTE_NAME_ESCAPE_CHAR);
                	}
                    buildMBeanAttributes(attributeName + ":" + escapedKey.toString(), mapData.get(key), mBeanAttributeList, childMap, childWriteable, curDepth + 1);
                }
                addMBeanAttribute(attributeName, attributeValue.getClass().getName(), childMap, mBeanAttributeList, mBeanAttributesMap, childWriteable);
                return;
            }
            else if (attributeValue instanceof CompositeData)
            {
                boolean childWriteable = false;
                Map<String, Object> childMap = new HashMap<String, Object>();
                CompositeData compositeData = (CompositeData) attributeValue;
                // Iterates the keys declared by the composite type, so every item is visited.
                // Items whose value is null are then dropped by the null check.
                Set<String> keySet = compositeData.getCompositeType().keySet();
                for (String key : keySet)
                {
                	String escapedKey = EscapedStringTokenizer.addEscapeCharsToString(key, ATTRIBUTE_NAME_DELIMITERS, ATTRIBUTE_NAME_ESCAPE_CHAR);
                	buildMBeanAttributes(attributeName + ":" + escapedKey, compositeData.get(key), mBeanAttributeList, childMap, childWriteable, curDepth + 1);
                }
                // Also walks the getters. buildGetters skips "compositeType" so the type
                // descriptor is not expanded again.
                buildGetters(attributeName, attributeValue, mBeanAttributeList, childMap, childWriteable, curDepth + 1);
                addMBeanAttribute(attributeName, attributeValue.getClass().getName(), childMap, mBeanAttributeList, mBeanAttributesMap, childWriteable);
                return;
            }
            else if (attributeValue instanceof Collection)
            {
                boolean childWriteable = false;
                // Collections other than Map are not expanded; they are reported only as their
                // toString text.
                addMBeanAttribute(attributeName, attributeValue.getClass().getName(), attributeValue.toString(), mBeanAttributeList, mBeanAttributesMap, childWriteable);
                return;
            }
            else
            {
                Map<String, Object> childMap = new HashMap<String, Object>();
                boolean childWriteable = false;
                // Any other object is expanded through its bean properties. If it has no readable
                // property besides "class", it is reported as toString instead.
                boolean getterFound = buildGetters(attributeName, attributeValue, mBeanAttributeList, childMap, childWriteable, curDepth + 1);
                if (getterFound)
                {
                    addMBeanAttribute(attributeName, attributeValue.getClass().getName(), childMap, mBeanAttributeList, mBeanAttributesMap, childWriteable);
                }
                else
                {
                    addMBeanAttribute(attributeName, attributeValue.getClass().getName(), attributeValue.toString(), mBeanAttributeList, mBeanAttributesMap, childWriteable);
                }
            }

        }
        catch (Throwable t)
        {
            // On any Throwable the value is dropped after logging, so the list or parent map may
            // lack this entry.
            logger.error(t);
        }
    }

    // Returns true only after a numeric, boolean or string value has been added. Numbers become a
    // long tagged with their original type, so Float and Double are truncated: 3.7 is reported as
    // 3 with type "double". Strings are parsed: "42" gives 42 as "long", "2.5" gives 2 as
    // "double", and "abc" stays a String.
    private boolean checkAndAddPrimitivesAndString(String attributeName, Object attributeValue, List<MBeanAttribute> mBeanAttributeList, Map<String, Object> map, boolean writeable)
    {
        try
        {
            Object counterValue = null;
            String type = Object.class.getName();
            if (attributeValue instanceof Long)
            {
                counterValue = (Long) attributeValue;
                type = long.class.getName();
            }
            else if (attributeValue instanceof Integer)
            {
                counterValue = ((Integer) attributeValue).longValue();
                type = int.class.getName();
            }
            else if (attributeValue instanceof Float)
            {
                counterValue = ((Float) attributeValue).longValue();
                type = float.class.getName();
            }
            else if (attributeValue instanceof Double)
            {
                counterValue = ((Double) attributeValue).longValue();
                type = double.class.getName();
            }
            else if (attributeValue instanceof Short)
            {
                counterValue = ((Short) attributeValue).longValue();
                type = short.class.getName();
            }
            else if (attributeValue instanceof Byte)
            {
                counterValue = ((Byte) attributeValue).longValue();
                type = byte.class.getName();
            }
            else if (attributeValue instanceof Boolean)
            {
                counterValue = attributeValue;
                type = boolean.class.getName();
            }
            else if (attributeValue instanceof String)
            {
                // can't be sure if string holds a long or not
                try
                {
                    counterValue = Long.parseLong((String) attributeValue);
                    type = long.class.getName();
                }
                catch (NumberFormatException e1)
                {
                    // not a long, try to see if it is a double
                    try
                    {
                        Double d = Double.parseDouble((String) attributeValue);
                        counterValue = d.longValue();
                        type = double.class.getName();
                    }
                    catch (NumberFormatException e2)
                    {
                        // nothing else to do.
                        counterValue = attributeValue;
                        type = String.class.getName();
                    }
                }
            }

            // No branch matched, so the caller must expand the value itself.
            if (counterValue == null)
            {
                return false;
            }

            addMBeanAttribute(attributeName, type, counterValue, mBeanAttributeList, map, writeable);
            return true;
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
        return false;
    }

    // Array.get boxes primitive elements, so an int[] element takes the Integer branch of
    // checkAndAddPrimitivesAndString.
    private void getArrayValue(String attributeName, Object array, List<MBeanAttribute> mBeanAttributeList, Map<String, Object> map, boolean writeable, int curDepth)
    {
        try
        {
            int len = Array.getLength(array);
            for (int i = 0; i < len; i++)
            {
                Object curElement = Array.get(array, i);
                buildMBeanAttributes(attributeName + "[" + i + "]", curElement, mBeanAttributeList, map, writeable, curDepth + 1);
            }
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
    }

    // Reads every bean property with a read method except "class" and "compositeType", and
    // recurses into each value. A property whose value is null still counts as found.
    private boolean buildGetters(String attributeName, Object attributeValue, List<MBeanAttribute> mBeanAttributeList, Map<String, Object> map, boolean writeable, int curDepth)
    {
        boolean getterFound = false;

        try
        {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(attributeValue.getClass()).getPropertyDescriptors())
            {

                Method method = pd.getReadMethod();
                String pdName = pd.getName();
                // Any exception from a getter ends the loop, so the remaining properties are
                // skipped; properties read before it are kept.
                if (method != null && !"class".equals(pdName) && !"compositeType".equals(pdName))
                {
                    String methodName = method.getName();
                    String getterName;
                    // The prefix is stripped but case is kept, so getUsedMemory becomes
                    // ".UsedMemory". The reader rebuilds the method name by putting "get" or "is"
                    // back in front of that token.
                    if (methodName.startsWith("get"))
                    {
                        getterName = methodName.substring(3);
                    }
                    else if (methodName.startsWith("is"))
                    {
                        getterName = methodName.substring(2);
                    }
                    else
                    {
                        getterName = methodName;
                    }
                    Object value = pd.getReadMethod().invoke(attributeValue);
                    buildMBeanAttributes(attributeName + "." + getterName, value, mBeanAttributeList, map, writeable, curDepth + 1);
                    getterFound = true;
                }
            }
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
        return getterFound;

    }

    // With no map, a scrubbed record is appended to the list. With a map, only the value is
    // stored, under its full path name, and type and writeable are ignored. A duplicate name
    // overwrites the earlier value, and nested values are scrubbed only as part of the record that
    // holds the map.
    private void addMBeanAttribute(String attributeName, String type, Object value, List<MBeanAttribute> attributes, Map<String, Object> map, boolean writeable)
    {
        if (null == map)
        {
            MBeanAttribute mBeanAttribute = new MBeanAttribute();
            mBeanAttribute.setName(attributeName);
            mBeanAttribute.setType(type);
            mBeanAttribute.setValue(value);
            mBeanAttribute.setWritable(writeable);
            
            // scrub the attribute in case if it contains any sensitive data
            dataScrubber.scrubJMXMBean(mBeanAttribute);
            
            attributes.add(mBeanAttribute);
        }
        else
        {
            map.put(attributeName, value);
        }
    }
    
    // Tries the name as a plain attribute first. If that throws or returns null, the name is split
    // into a base attribute and then pairs of delimiter and name. For example, "Threads[2].Name"
    // reads Threads, takes element 2, consumes "]", then calls getName. "HeapMemoryUsage:used"
    // reads the composite item "used".
    public Object getMBeanAttributeValue(MBeanServer server, String attributeName, ObjectName mbeanName) throws Exception
    {
    	Object value = null;
        try
        {
            value = server.getAttribute(mbeanName, attributeName);
            if (value != null)
            {
                return value;
            }
        }
        catch (Exception e)
        {
        	// errors in case of special characters in attribute names
        }

        // couldn't find attribute. try to tokenize the attribute name to locate the nested mbean attribute value
        EscapedStringTokenizer st = new EscapedStringTokenizer(attributeName, ATTRIBUTE_NAME_DELIMITERS, true, ATTRIBUTE_NAME_ESCAPE_CHAR);
        String baseAttribute = st.nextToken();
        
        // Unlike the first attempt, a failure here propagates to the caller. For a name with no
        // separators this fetches the same attribute a second time.
        value = server.getAttribute(mbeanName, baseAttribute);
        // Once a step yields null, the remaining tokens are ignored and null is returned.
        while (value != null && st.hasMoreTokens())
        {
            // The tokenizer returns delimiters as tokens, so the rest of the path is read as
            // alternating delimiter and name.
            String delimiter = st.nextToken();
            String attrName = st.nextToken();
            switch (delimiter.charAt(0))
            {
            	case '.':
            		// attribute is read through a getter
            		try {
            			// Tries "get" + name, then "is" + name, then the bare name, mirroring the
            			// prefixes that buildGetters strips. If all three fail, the last exception
            			// propagates.
            			value = ReflectionUtility.invokeSimpleGetter(value, "get" + attrName);
            		} catch (Exception ex) {
            			try {
            				value = ReflectionUtility.invokeSimpleGetter(value, "is" + attrName);
            			} catch (Exception ex2) {
            				// Try the plain name as a last resort.
            				value = ReflectionUtility.invokeSimpleGetter(value, attrName);
            			}
            		}
            		break;
            	case ':':
            		// attribute is an entry of a map/compositedata
            		if (ReflectionUtility.implementsInterface(value.getClass(), Map.class))
            		{
            			value = ((Map) value).get(attrName);
            		}
            		else if (ReflectionUtility.implementsInterface(value.getClass(), CompositeData.class))
            		{
            			value = ((CompositeData) value).get(attrName);
            		}
            		else
            		{
            			logger.warn("Unexpected object type for map attribute: " + value.getClass());
            		}
            		break;
            	case '[':
            		// attribute is in an array
            		if (value instanceof TabularDataSupport)
            		{
            			// the array data is within a TabularDataSupport object
            			// the key set in the TabularDataSupport object contains the various
            			// indexes. we need to retrieve the value in one of these indexes
            			// and get the value within
            			String index = new StringBuilder("[").append(attrName).append("]").toString();
            			TabularDataSupport tableData = (TabularDataSupport) value;
            			Set<Object> keySet = tableData.keySet();
            			boolean indexFound = false;
            			for (Object key : keySet)
            			{
            				if (key.toString().equals(index))
            				{
            					value = tableData.get(((List<?>) key).toArray());
            					indexFound = true;
            				}
            			}
            			if (! indexFound)
            			{
            				logger.error(attributeName + ": couldn't find TabularData index " + index);
            			}
            			// Consumes the closing "]" so the next token read is a delimiter.
            			st.nextToken();
            		}
            		else
            		{
            			// otherwise the object should be of array type
            			int arrayIndex = Integer.parseInt(attrName);
            			try
            			{
            				// Primitive arrays fail this cast and are handled in the catch below,
            				// which boxes the element they return.
            				value = ((Object[]) value)[arrayIndex];
            			}
            			catch (Throwable t)
            			{
            				if (value instanceof int[]) value = ((int[])value)[arrayIndex];
            				else if (value instanceof long[]) value = ((long[])value)[arrayIndex];
            				else if (value instanceof double[]) value = ((double[])value)[arrayIndex];
            				else if (value instanceof float[]) value = ((float[])value)[arrayIndex];
            				else if (value instanceof short[]) value = ((short[])value)[arrayIndex];
            				else if (value instanceof boolean[]) value = ((boolean[])value)[arrayIndex];
            				else if (value instanceof char[]) value = ((char[])value)[arrayIndex];
            				else if (value instanceof byte[]) value = ((byte[])value)[arrayIndex];
            			}
            			// Consumes the closing "]".
            			st.nextToken();
            		}
            		break;
            }
        }
        return value;
    }

    // Names that contain "(" but are not declared attributes are invoked as operations. If the
    // invocation fails, the result is null unless fallBackToAttributeForOperation is set, in which
    // case the name is read as an attribute path. Exceptions from the MBeanInfo lookup propagate.
    // The logger argument, not the field, is used for the debug output.
    public Object getMBeanAttributeValue(IADLogger logger, MBeanServer server, JMXAttributeDefinitionDO attributeDefinition, ObjectName mbeanName, boolean fallBackToAttributeForOperation) throws Exception
    {
        String attributeName = attributeDefinition.getAttributeName();
        if (logger.isDebugEnabled())
        {
            logger.debug("Retrieving attribute [" + attributeName + "] for mBeanName [" + mbeanName + "] in server [" + server + "]");
        }
        Object result = null;
        boolean bOperation = isMBeanOperation(server, attributeName, mbeanName);
        if (bOperation)
        {
            try
            {
                result = invokeMBeanOperation(server, attributeName, mbeanName);
            }
            catch (Exception ex)
            {
                // We might be just receiving an operation when in fact, the attribute may be getting get via get/is methods
                // Try the same, but by making a call to get attribute
                if (fallBackToAttributeForOperation)
                {
                    logger.debugParams("Trying to retrieve attribute instead of invoking operation for {}", new Object[] { attributeName });
                    result = getMBeanAttributeValue(server, attributeName, mbeanName);
                }
            }
            return result;
        }

        return getMBeanAttributeValue(server, attributeName, mbeanName);
    }

    // Pairs types[i] with values[i], so types must be at least as long as values. Strings are
    // parsed to the named type and Booleans pass through unchanged. Any other element, including
    // null, ends in an exception.
    public Object[] getConvertedValuesBasedOnTypes(String[] types, Object[] values) throws Exception
    {
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] instanceof String)
            {
                result[i] = convertTo(types[i], (String) values[i]);
            }
            else if (values[i] instanceof Boolean)
            {
                result[i] = values[i];
            }
            else
            {
                throw new UnsupportedOperationException("Unsupported type = " + values[i].getClass().getName() + ", value = " + values[i]);
            }
        }
        return result;
    }

    // Finds the declared attribute with this name and parses a String value to its declared type;
    // a Boolean is returned as is. An unknown name, or a value of any other type, falls through to
    // the exception.
    public Object getConvertedValueBasedOnType(String attributeName, Object value, ObjectName objectName, MBeanServer server) throws Exception
    {
        MBeanInfo mBeanInfo = server.getMBeanInfo(objectName);
        MBeanAttributeInfo[] mBeanAttributeInfos = mBeanInfo.getAttributes();

        for (int i = 0; i < mBeanAttributeInfos.length; i++)
        {
            MBeanAttributeInfo mBeanAttributeInfo = mBeanAttributeInfos[i];
            if (mBeanAttributeInfo.getName().equals(attributeName))
            {
                if (value instanceof String)
                {
                    return convertTo(mBeanAttributeInfo.getType(), (String) value);
                }
                else if (value instanceof Boolean)
                {
                    return value;
                }
            }
        }
        throw new UnsupportedOperationException("Unsupported type = " + ((value != null) ? value.getClass().getName() : null) + ", value = " + value);
    }

    // Accepts either a primitive or a wrapper name, such as "int" or "java.lang.Integer";
    // "java.lang.String" returns the text unchanged. Parse errors propagate as
    // NumberFormatException. Boolean.parseBoolean gives false for any text other than "true",
    // ignoring case.
    private Object convertTo(String type, String value) throws Exception
    {
        if (int.class.getName().equals(type) || Integer.class.getName().equals(type))
        {
            return Integer.parseInt(value);
        }
        else if (float.class.getName().equals(type) || Float.class.getName().equals(type))
        {
            return Float.parseFloat(value);
        }
        else if (double.class.getName().equals(type) || Double.class.getName().equals(type))
        {
            return Double.parseDouble(value);
        }
        else if (short.class.getName().equals(type) || Short.class.getName().equals(type))
        {
            return Short.parseShort(value);
        }
        else if (long.class.getName().equals(type) || Long.class.getName().equals(type))
        {
            return Long.parseLong(value);
        }
        else if (boolean.class.getName().equals(type) || Boolean.class.getName().equals(type))
        {
            return Boolean.parseBoolean(value);
        }
        else if (byte.class.getName().equals(type) || Byte.class.getName().equals(type))
        {
            return Byte.parseByte(value);
        }
        else if (String.class.getName().equals(type))
        {
            return value;
        }
        else
        {
            throw new UnsupportedOperationException("Unsupported type = " + type + ", value = " + value);
        }
    }

    public Object invokeMBeanOperation(MBeanServer server, String attributeName, ObjectName mbeanName) throws Exception
    {
        MBeanInvokeObject invokeObject = null;
        // A name without "(" is rejected before the cache is consulted.
        int braceIndex = attributeName.indexOf("(");
        if (braceIndex == -1)
        {
            throw new IllegalArgumentException("Illegal attribute:" + attributeName);
        }
        // Everything before "(" is the operation name; the parameter text is parsed by
        // ReflectionUtility.
        String operationName = attributeName.substring(0, braceIndex);

        invokeObject = operationCache.get(attributeName);
        if (invokeObject == null)
        {
            Class[] invokeSignatureClasses = ReflectionUtility.getParamClassList(attributeName, braceIndex);
            Object[] invokeParameters = ReflectionUtility.getParamObjectList(attributeName, braceIndex);

            int parameterLength = invokeParameters.length;
            String[] invokeSignatures = null;
            if (parameterLength > 0)
            {
                invokeSignatures = new String[parameterLength];
                for (int i = 0; i < parameterLength; i++)
                {
                    invokeSignatures[i] = invokeSignatureClasses[i].getName();
                }
            }
            else
            {
                // With no parameters, both the parameter and signature arrays stay null when
                // passed to invoke.
                invokeParameters = null;
            }
            invokeObject = new MBeanInvokeObject(invokeSignatures, invokeParameters);
            operationCache.put(attributeName, invokeObject);
        }
        return server.invoke(mbeanName, operationName, invokeObject.invokeParameters, invokeObject.invokeSignatures);
    }

    // Returns true when the name contains "(" and does not exactly equal a declared attribute
    // name. An attribute whose own name contains parentheses is therefore still read as an
    // attribute. MBeanInfo is fetched only when "(" is present.
    public boolean isMBeanOperation(MBeanServer server, String attributeName, ObjectName mbeanName) throws InstanceNotFoundException, IntrospectionException, ReflectionException
    {
        boolean bOperation = false;
        if (attributeName.contains("("))
        {
            bOperation = true;
            MBeanInfo beanInfo = server.getMBeanInfo(mbeanName);

            for (MBeanAttributeInfo beanAttrInfo : beanInfo.getAttributes())
            {
                if (attributeName.equals(beanAttrInfo.getName()))
                {
                    bOperation = false;
                    break;
                }
            }
        }
        return bOperation;
    }

    // Holds the parsed signature class names and parameter values for one operation string;
    // invokeMBeanOperation reads the fields directly.
    public static class MBeanInvokeObject
    {
        String[] invokeSignatures;
        Object[] invokeParameters;

        public MBeanInvokeObject(String[] invokeSignatures, Object[] invokeParameters)
        {
            this.invokeSignatures = invokeSignatures;
            this.invokeParameters = invokeParameters;
        }
    }

    /**
     * @return The jmxQueryTimeoutLimit
     */
    public long getJmxQueryTimeoutLimit()
    {
        return jmxQueryTimeoutLimit;
    }

    /**
     * @param jmxQueryTimeoutLimit The jmxQueryTimeoutLimit to set.
     */
    public void setJmxQueryTimeoutLimit(long jmxQueryTimeoutLimit)
    {
        this.jmxQueryTimeoutLimit = jmxQueryTimeoutLimit;
    }

    /**
     * @return The MBean query depth
     */
    public int getJmxMbeanQueryDepth()
    {
        return jmxMbeanQueryDepth;
    }

    /**
     * The MBean query depth.
     * @param jmxMbeanQueryDepth The jmxMbeanQueryDepth to set.
     */
    public void setJmxMbeanQueryDepth(int jmxMbeanQueryDepth)
    {
        // The field is volatile and is read at every recursion level, so a change made during a
        // walk can take effect partway through it. A value of 1 or less reports even the top-level
        // value as a leaf.
        this.jmxMbeanQueryDepth = jmxMbeanQueryDepth;
    }
    
}
