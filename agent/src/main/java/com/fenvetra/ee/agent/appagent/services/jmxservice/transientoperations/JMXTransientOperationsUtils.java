/*
 * Static helpers for the JMX transient operations. They load a class through an MBean server's
 * class loader repository, turn raw attribute values into longs or strings for reporting, build a
 * JMX QueryExp from a query DTO, and produce an object name string whose keys are in canonical
 * order. The methods share no state apart from the logger. getValue and getArrayValue call each
 * other to flatten nested arrays.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;

import java.lang.reflect.Array;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.loading.ClassLoaderRepository;

public class JMXTransientOperationsUtils {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.transientevent.jmx.JMXTransientOperationsUtils");

    public static Class tryLoadingClassFromMBeanServerClassLoaderRepository(MBeanServer server,
                                                                            String clzName,
                                                                            WebSphereUtil webSphereUtil)
            throws ClassNotFoundException {
        // The repository comes from WebSphereUtil, not straight from the server. When it is null
        // the method logs and returns null instead of throwing, so callers must handle a null
        // class as well as ClassNotFoundException.
        ClassLoaderRepository repository = webSphereUtil.getClassLoaderRepository(server);
        Class clz = null;
        if(null!=repository) {
            clz = repository.loadClass(clzName);
            if(null!=clz) {
                if(logger.isTraceEnabled()) {
                    logger.trace("Loaded clz [" + clzName + " from repository [" + repository + "]");
                }
            }
        }else {
            if(logger.isDebugEnabled()) {
                logger.debug("Classloader repository is null from MBeanServer [" + server + "]");
            }
        }
        return clz;
    }

    /**
     * Renders any array, primitive or object, as a bracketed comma-separated string, converting
     * each element with getValue. A null element leaves an empty slot, so {1, null, "x"} becomes
     * "[1,,x]". Nested arrays recurse.
     */
    static Object getArrayValue(Object o) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int len = Array.getLength(o);
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(",");
            }
            Object nextElement = Array.get(o, i);
            if (nextElement != null) {
                sb.append(getValue(nextElement).toString());
            }
        }

        sb.append("]");
        return sb.toString();

    }


    /**
     * Numbers become long. A Long is returned as is, Integer, Short and Byte widen, and Float and
     * Double truncate toward zero, so 3.9 becomes 3. A String is parsed first as a long, then as a
     * double: "42" gives 42, "3.7" gives 3, and a non-numeric string comes back unchanged. Arrays
     * go through getArrayValue, and anything else becomes its toString(). The argument must not be
     * null.
     */
    public static Object getValue(Object attributeValue) {
        Object counterValue;
        if (attributeValue.getClass().isArray()) {
            counterValue = getArrayValue(attributeValue);
        } else if (attributeValue instanceof Long) {
            counterValue = (Long) attributeValue;
        } else if (attributeValue instanceof Integer) {
            counterValue = ((Integer) attributeValue).longValue();
        } else if (attributeValue instanceof Float) {
            counterValue = ((Float) attributeValue).longValue();
        } else if (attributeValue instanceof Double) {
            counterValue = ((Double) attributeValue).longValue();
        } else if (attributeValue instanceof Short) {
            counterValue = ((Short) attributeValue).longValue();
        } else if (attributeValue instanceof Byte) {
            counterValue = ((Byte) attributeValue).longValue();
        } else if (attributeValue instanceof String) {
            try {
                counterValue = Long.parseLong((String) attributeValue);
            } catch (NumberFormatException e) {
                // Try double
                try {
                    Double d = Double.parseDouble((String) attributeValue);
                    counterValue = d.longValue();
                }catch(NumberFormatException e1){
                    // Not numeric, keep the original string
                    counterValue = attributeValue;
                }
            }
        } else {
            counterValue = attributeValue.toString();
        }
        return counterValue;
    }

    /**
     * Maps the four recognised type names to JMX string queries on the named attribute. Any other
     * type, including null, returns null. For "equals", Query.match treats * and ? in the value as
     * wildcards, so the value acts as a pattern rather than a literal.
     */
    public static QueryExp buildQueryExp(QueryExpression queryExpression) {
        QueryExp queryExp = null;
        String key = queryExpression.getName();
        String value = queryExpression.getVaue();
        if ("equals".equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.match(Query.attr(key), Query.value(value));
        } else if ("any-substring".equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.anySubString(Query.attr(key), Query.value(value));
        } else if ("initial-substring".equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.initialSubString(Query.attr(key), Query.value(value));
        } else if ("final-substring".equals(queryExpression.getQueryExpressionType())) {
            queryExp = Query.finalSubString(Query.attr(key), Query.value(value));
        }

        return queryExp;

    }

    /**
     * @param objName: The object to return the ordered object name for
     * @param sb: A Ref StringBuilder object for faster processing
     * @return: A String comprising of the objects, ordered key properties
     */
    public static String getOrderedObjectName(ObjectName objName, StringBuilder sb) {
        // Clearing the buffer first lets one StringBuilder be reused across calls. The canonical
        // key list is sorted by key, so "d:type=A,name=b" and "d:name=b,type=A" both yield
        // "d:name=b,type=A".
        sb.setLength(0);
        sb.append(objName.getDomain()).append(":").append(objName.getCanonicalKeyPropertyListString());
        return sb.toString();
    }

}
