/*
 * Reads WebSphere PMI statistics through the Perf MBean's getStatsArray operation and reports each
 * leaf statistic's value as a performance counter. The constructor loads the WebSphere classes
 * from the MBean server's class loader repository and prepares reusable reflection data.
 * reportMetricValuesRecursively stores its arguments on one shared action object and runs it
 * through SecurityContext.runAsSystem, which calls the internal method. That method builds or
 * reuses a StatDescriptor, fetches the stats tree, and walks it in generateStats, which names each
 * instance and hands the value to the reporter helper. The argument arrays, cached Method objects
 * and action object are reused, so each call overwrites the values left by the previous one.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.IJMXReporterHelper;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXAttributeDefinitionDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricRuleDO;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXMetricValueUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

/**
 * Reads WebSphere PMI statistics through the Perf MBean and reports their values as counters.
 */
public class WebSpherePMIStatsHandler {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.WebSpherePMIStatsHandler");

    private final JMXMetricValueUtility jmxMetricValueUtility;

    private MBeanServer mBeanServer;
    private Class statDescriptorClz;
    /**
     * Parameter type used to find the StatDescriptor constructor that takes the PMI tree path as a
     * String array.
     */
    private Class arrayOfStringsClz = String[].class;

    /**
     * Static SecurityContext.runAsSystem method, invoked with a null target to run the privileged
     * action.
     */
    private Method securityContextDoAsMethod = null;

    private static final String SECURITY_CONTEXT_CLZ_STR = "com.ibm.ws.security.core.SecurityContext";
    private static final String STAT_DESCRIPTOR_CLZ_STR = "com.ibm.websphere.pmi.stat.StatDescriptor";

    private static final String BOOLEAN_CLZ_STR = "java.lang.Boolean";
    private static final String GET_STATS_ARRAY = "getStatsArray";
    private static final String GET_STATISTIC = "getStatistic";

    private static final String PATH = "path";


    // Cached values
    private Method GET_STATISTIC_METHOD = null;
    /**
     * Always sent as the second getStatsArray argument, so the MBean is asked for the full subtree
     * whatever the rule says; the rule's own flag only controls local descent.
     */
    private Boolean isRecursive = new Boolean(true);
    private Object statDescriptorArray = null;
    /**
     * Slot 0 is null here because statDescriptorArray has no value yet; it is filled in before
     * every getStatsArray call.
     */
    private Object[] getStatsArrayParams
            = {statDescriptorArray, isRecursive};
    private String[] getStatsArraySignature = null;
    /**
     * One-slot wrapper so the String[] path reaches the constructor as a single argument instead
     * of being spread out as varargs.
     */
    private Object[] statDescriptorClzConstructorArgs = new Object[1];
    /**
     * Parameter types used to look up getStatistic(String) on a stats object.
     */
    private Class[] getStatisticSignature = {String.class};

    // Statistics Classes
    private static final String WSCOUNT_STATISTIC_CLZ_NAME = "com.ibm.websphere.pmi.stat.WSCountStatistic";
    private static final String WSRANGE_STATISTIC_CLZ_NAME = "com.ibm.websphere.pmi.stat.WSRangeStatistic";
    private static final String WSTIME_STATISTIC_CLZ_NAME = "com.ibm.websphere.pmi.stat.WSTimeStatistic";
    private static final String WSBOUNDEDRANGE_STATISTIC_CLZ_NAME = "com.ibm.websphere.pmi.stat.WSBoundedRangeStatistic";

    private Class WSCOUNT_STATISTIC_CLZ = null;
    private Class WSRANGE_STATISTIC_CLZ = null;
    private Class WSTIME_STATISTIC_CLZ = null;
    private Class WSBOUNDEDRANGE_STATISTIC_CLZ = null;

    private static final String GET_COUNT = "getCount";
    private static final String GET_CURRENT = "getCurrent";
    private static final String GET_TOTAL_TIME = "getTotalTime";

    private Method GET_COUNT_METHOD = null;
    private Method GET_CURRENT_METHOD = null;
    private Method GET_TOTAL_TIME_METHOD = null;


    private static final String GET_NAME_STR = "getName";
    private static final String GET_SUB_STATS_STR = "getSubStats";

    private Method GET_NAME_METHOD = null;
    private Method GET_SUB_STATS_METHOD = null;

    /**
     * Shared empty arrays for the no-argument getName and getSubStats reflection calls.
     */
    private Object[] EMPTY_OBJ_ARRAY = new Object[0];
    private Class[] EMPTY_CLZ_ARRAY = new Class[0];

    /**
     * While false the internal method does its work; when true it returns without reading
     * anything.
     */
    private boolean disable = false;

    private IJMXReporterHelper helper;

    /**
     * Single action instance reused for every call; its fields carry the current call's arguments
     * into run().
     */
    private RunAsSystemPrivilegedAction priviledgedAction;

    public WebSpherePMIStatsHandler(MBeanServer mBeanServer, IJMXReporterHelper helper,
                                    JMXMetricValueUtility jmxMetricValueUtility, WebSphereUtil webSphereUtil) {
        try {
            this.mBeanServer = mBeanServer;
            this.helper = helper;
            this.jmxMetricValueUtility = jmxMetricValueUtility;

            // Every later class lookup depends on this repository; if it is null the helper
            // returns null and the check below fails.
            ClassLoaderRepository classLoaderRepository = webSphereUtil.getClassLoaderRepository(mBeanServer);

            Class securityContextClz = tryLoadingClassFromMBeanServerClassLoaderRepository(classLoaderRepository, SECURITY_CONTEXT_CLZ_STR);
            // repository.loadClass throws on its own when the class is missing, so a null here
            // only comes from a null repository; either way the catch wraps the error in a
            // RuntimeException.
            if(securityContextClz != null) ; else throw new ClassNotFoundException(SECURITY_CONTEXT_CLZ_STR + " not loaded.");

            securityContextDoAsMethod
                    = securityContextClz.getMethod("runAsSystem", Types.PRIVILEGED_EXCEPTION_ACTION_CLASS_ARRAY);

            statDescriptorClz = tryLoadingClassFromMBeanServerClassLoaderRepository(classLoaderRepository, STAT_DESCRIPTOR_CLZ_STR);

            // The JMX signature needs the array type's name, so a one-element array is created;
            // for a reference type Java names it "[L" + class name + ";", here
            // "[Lcom.ibm.websphere.pmi.stat.StatDescriptor;".
            statDescriptorArray = java.lang.reflect.Array.newInstance(statDescriptorClz, 1);
            String statDescriptorArrayClzStr = statDescriptorArray.getClass().getName();
            getStatsArraySignature = new String[]{statDescriptorArrayClzStr, BOOLEAN_CLZ_STR};

            // These four classes decide, by isAssignableFrom, which getter getStatisticValue
            // calls.
            WSCOUNT_STATISTIC_CLZ = tryLoadingClassFromMBeanServerClassLoaderRepository(classLoaderRepository, WSCOUNT_STATISTIC_CLZ_NAME);
            WSRANGE_STATISTIC_CLZ = tryLoadingClassFromMBeanServerClassLoaderRepository(classLoaderRepository, WSRANGE_STATISTIC_CLZ_NAME);
            WSTIME_STATISTIC_CLZ = tryLoadingClassFromMBeanServerClassLoaderRepository(classLoaderRepository, WSTIME_STATISTIC_CLZ_NAME);
            WSBOUNDEDRANGE_STATISTIC_CLZ = tryLoadingClassFromMBeanServerClassLoaderRepository(classLoaderRepository, WSBOUNDEDRANGE_STATISTIC_CLZ_NAME);


            priviledgedAction= new RunAsSystemPrivilegedAction();
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reports the PMI statistic values of the given Perf MBean, running the work through
     * SecurityContext.runAsSystem().
     *
     * @param jmxMetric the metric rule describing the PMI stats to read
     * @throws Exception if the reflective call fails
     */
    public void reportMetricValuesRecursively(ObjectName perfOName, JMXMetricRuleDO jmxMetric, JMXAttributeDefinitionDO counterMapping) throws Exception {
        // Arguments travel to run() through the action's fields, because runAsSystem accepts only
        // the action object.
        priviledgedAction.perfOName = perfOName;
        priviledgedAction.jmxMetric = jmxMetric;
        priviledgedAction.counterMapping = counterMapping;
        // Reflection wraps anything thrown inside runAsSystem in an InvocationTargetException
        // before it reaches the caller.
        securityContextDoAsMethod.invoke(null, priviledgedAction);
    }


    /**
     * Does the actual work for the privileged action.
     */
    private void reportMetricValuesRecursivelyInternal(ObjectName perfOName, JMXMetricRuleDO jmxMetric, JMXAttributeDefinitionDO counterMapping) throws Exception {
        if(!disable) {
            Object statDescriptor = jmxMetric.getStatDescriptor();

            // The descriptor is built only on a rule's first call and stored on the rule, so later
            // calls reuse it.
            if(null == statDescriptor) {
                String[] pmiTreePath = jmxMetric.getPmiTreePath();
                java.lang.reflect.Array.set(statDescriptorClzConstructorArgs, 0, pmiTreePath);
                statDescriptor
                        = statDescriptorClz.getConstructor(arrayOfStringsClz).newInstance(statDescriptorClzConstructorArgs);
                jmxMetric.setStatDescriptor(statDescriptor);
            }

            // Property-pattern rules descend into sub-stats; other rules report from the top stats
            // node only.
            boolean recursive = jmxMetric.isPropertyPattern();

            // Fills the shared one-element descriptor array and puts it back into the shared
            // parameter array before each call.
            java.lang.reflect.Array.set(statDescriptorArray, 0, statDescriptor);
            java.lang.reflect.Array.set(getStatsArrayParams, 0, statDescriptorArray);

            Object statsArray
                    = mBeanServer.invoke(perfOName, GET_STATS_ARRAY, getStatsArrayParams, getStatsArraySignature);

            // A null or empty result reports nothing and logs nothing; only the first element is
            // used.
            if(null != statsArray && java.lang.reflect.Array.getLength(statsArray) > 0) {
                Object stats = Array.get(statsArray, 0);

                if(stats != null) {
                    String category = jmxMetric.getCategory();
                    // With a path longer than one element, the first element joins the category,
                    // e.g. category "WS" and path {"p0","p1"} give "WS|p0".
                    if(jmxMetric.getPmiTreePath() != null && jmxMetric.getPmiTreePath().length > 1)
                    {
                        category = category + "|" + jmxMetric.getPmiTreePath()[0];
                    }
                    List<String> pathList = new ArrayList<String>();
                    generateStats(stats, category, pathList, jmxMetric, counterMapping, recursive);
                } else {
                    logger.warn("Stats is NULL for statDescriptor [" + statDescriptor
                            + "]. No metrics will be reported.");
                    // Marks the whole rule to be ignored after a null stats node.
                    jmxMetric.setIgnore(true);
                }
            }
        }
    }


    /**
     * Extracts the value to report based on the statistic's type.
     */
    private Object getStatisticValue(Object statistic) {
        // Picks the getter by statistic type: count statistics use getCount, range and bounded
        // range use getCurrent, time statistics use getTotalTime, and any other type gives null.
        if(statistic == null) {
            return null;
        }
        Class statisticClz = statistic.getClass();
        String methodName = null;
        try{
            if(WSCOUNT_STATISTIC_CLZ.isAssignableFrom(statisticClz)) {
                // Each getter is looked up once on the first matching class seen and reused for
                // every later statistic of that kind.
                if(null == GET_COUNT_METHOD) {
                    GET_COUNT_METHOD = statisticClz.getMethod(GET_COUNT);
                }
                methodName = GET_COUNT;
                return GET_COUNT_METHOD.invoke(statistic);
            } else if(WSRANGE_STATISTIC_CLZ.isAssignableFrom(statisticClz)
                    || WSBOUNDEDRANGE_STATISTIC_CLZ.isAssignableFrom(statisticClz)) {
                if(null == GET_CURRENT_METHOD) {
                    GET_CURRENT_METHOD = statisticClz.getMethod(GET_CURRENT);
                }
                methodName = GET_CURRENT;
                return GET_CURRENT_METHOD.invoke(statistic);
            } else if(WSTIME_STATISTIC_CLZ.isAssignableFrom(statisticClz)) {
                if(null == GET_TOTAL_TIME_METHOD) {
                    GET_TOTAL_TIME_METHOD = statisticClz.getMethod(GET_TOTAL_TIME);
                }
                methodName = GET_TOTAL_TIME;
                return GET_TOTAL_TIME_METHOD.invoke(statistic);
            } else {
                return null;
            }
        } catch(java.lang.NoSuchMethodException nsme) {
            logger.warn("Unable to get method : " + methodName + "from" + statisticClz.getName());
            return null;
        } catch(java.lang.IllegalAccessException iae) {
            logger.warn("Unable to invoke method " + methodName + "from" + statisticClz.getName());
            return null;
        } catch(java.lang.reflect.InvocationTargetException ite) {
            logger.warn("Unable to invoke method " + methodName + "from" + statisticClz.getName());
            return null;
        }
    }

    /**
     * Returns null and logs a warning only when the repository is null; a missing class surfaces
     * as the ClassNotFoundException thrown by loadClass.
     */
    private Class tryLoadingClassFromMBeanServerClassLoaderRepository(ClassLoaderRepository repository, String clzName) throws ClassNotFoundException {
        Class clz = null;
        if(null != repository) {
            clz = repository.loadClass(clzName);
            if(null != clz && logger.isDebugEnabled()) {
                logger.debug("Loaded clz [" + clzName + " from repository [" + repository +"]");
            }
        } else {
            logger.warn("Classloader repository is null from MBeanServer [" + repository +"]");
        }
        return clz;
    }

    /**
     * Walks the stats tree depth first, adding each node's name to prefix and paths, and reads the
     * statistic named by the attribute definition only at nodes it doesn't descend from.
     */
    private void generateStats(Object stats, String prefix, List<String> paths, JMXMetricRuleDO jmxMetric,
                               JMXAttributeDefinitionDO jmxAttributeDefinitionDO, boolean recursive) throws Exception {
        // getName and getSubStats are looked up on the first stats object's class and reused for
        // every node after it.
        if(GET_NAME_METHOD == null){
            GET_NAME_METHOD = stats.getClass().getMethod(GET_NAME_STR, EMPTY_CLZ_ARRAY);
        }
        String name=(String) GET_NAME_METHOD.invoke(stats,EMPTY_OBJ_ARRAY);
        paths.add(name);
        prefix=prefix+"|"+name;
        if(null == GET_SUB_STATS_METHOD) {
            GET_SUB_STATS_METHOD = stats.getClass().getMethod(GET_SUB_STATS_STR, EMPTY_CLZ_ARRAY);
        }
        Object subStats = GET_SUB_STATS_METHOD.invoke(stats,EMPTY_OBJ_ARRAY);

        // When descending, the node's own statistic isn't read; only nodes without sub-stats, or
        // every node when recursive is false, are reported.
        if(recursive && subStats != null && java.lang.reflect.Array.getLength(subStats) > 0) {
            for(int i = 0;i<java.lang.reflect.Array.getLength(subStats);i++) {
                // Each child gets its own copy of paths, so sibling names never appear in another
                // branch's path.
                List clonedPaths = new ArrayList<String>(paths);
                generateStats(Array.get(subStats,i),prefix,clonedPaths,jmxMetric,jmxAttributeDefinitionDO,recursive);
            }
        } else {

            if(null == GET_STATISTIC_METHOD) {
                GET_STATISTIC_METHOD = stats.getClass().getMethod(GET_STATISTIC, getStatisticSignature);
            }
            // Reads the statistic whose name is the attribute definition's attribute name.
            Object statistic = GET_STATISTIC_METHOD.invoke(stats, jmxAttributeDefinitionDO.getAttributeName());

            Object statisticValue = getStatisticValue(statistic);
            if(null != statisticValue) {
                Long counterValue = jmxMetricValueUtility.getCounterValue(statisticValue, jmxAttributeDefinitionDO.getDelegate());
                if(null != counterValue) {
                    // Zero is reported; negative values are skipped with a debug message.
                    if(counterValue > -1) {
                        // Splits at the first "|". For example, prefix "WS|p0|S" gives index 2,
                        // category "WS" and, if getInstanceName returned null, instance "p0|S".
                        int category_index = (prefix).indexOf("|");
                        String instanceName = getInstanceName(jmxMetric, prefix, paths);
                        String category;

                        // An index of 0 (prefix starting with "|") keeps the whole prefix as
                        // category and leaves the instance name as returned.
                        if(category_index>0)
                        {
                            category=prefix.substring(0,category_index);
                            if(instanceName==null){
                                instanceName=prefix.substring((category_index)+1,prefix.length());
                            }
                        }
                        else {
                            category=prefix;
                        }
                        
                        if (logger.isTraceEnabled()) {
                        	logger.trace("WebSpherePMI category is " + category + " instance name is " + instanceName);
                        }
                        
                        PerformanceCounter counter = helper.getCounter(category, instanceName, jmxAttributeDefinitionDO.getCounterName(), jmxAttributeDefinitionDO);
                        if(logger.isDebugEnabled()) {
                            logger.debug("Metric [" + counter.getStringRepresentation() + "]");
                        }

                        helper.reportCounter(counter, jmxAttributeDefinitionDO, counterValue);
                    } else {
                        if(logger.isDebugEnabled()) {
                            logger.debug("Not reporting metric [" + jmxAttributeDefinitionDO + "], Value < 0 [" + counterValue + "]");
                        }
                    }
                } else {
                    // A value the utility can't turn into a counter marks the attribute definition
                    // as ignored.
                    logger.warn("Invalid Metric Attribute [" + jmxAttributeDefinitionDO.getAttributeName() + "] Attribute Type [" + statisticValue.getClass() + "] Value [" + statisticValue + "]. This will be ignored and not reported.");
                    jmxAttributeDefinitionDO.setIgnore(true);
                }
            } else {
                logger.warn("Attribute value returned was NULL for Attribute [" + jmxAttributeDefinitionDO.getAttributeName() + "]");
                // A null value is counted on the attribute definition rather than marking it
                // ignored.
                jmxAttributeDefinitionDO.incrementNumberOfTimesNULLValueWasReturned();
            }
        }
    }


    /**
     * A fixed instance name on the rule takes precedence; otherwise the instance identifier
     * selects tree names from paths, where index 0 is the top stats node's name.
     */
    private String getInstanceName(JMXMetricRuleDO jmxMetric, String prefix, List<String> paths) {
        String instanceName = jmxMetric.getInstanceName(); 
        if(null == instanceName) {
            
            // concatenate attribute values (if needed) based on instance identifiers
            String instanceIdentifier = jmxMetric.getInstanceIdentifier();
            if (instanceIdentifier != null) {
                // Comma-separated tokens such as "path0,path2" with paths ["S","A","B"] give
                // "S|B"; StringTokenizer drops empty tokens, and tokens aren't trimmed, so "
                // path1" doesn't match.
                StringTokenizer tokenizer = new StringTokenizer(instanceIdentifier, ",");

                while (tokenizer.hasMoreTokens()) {
                    String pathAttribute = tokenizer.nextToken();
                    // Compares the whole identifier, not the token, so "none" alone leaves the
                    // name null and the caller falls back to the prefix.
                    if (instanceIdentifier.equals("none")) {
                        instanceName = null;
                        continue;
                    }
                    int pathIndex = pathAttribute.startsWith(PATH)
                            ? StringOperations.safeParseInteger(pathAttribute.substring(PATH.length())) : -1;
                    // Tokens whose index falls outside paths are skipped, as are blank path names
                    // below.
                    if (pathAttribute.startsWith(PATH) && (pathIndex >= 0 && pathIndex < paths.size())) {
                        String attributeValue = paths.get(pathIndex);
                        if (!StringOperations.isEmptyAfterTrim(attributeValue)) {
                            if (!StringOperations.isEmptyAfterTrim(instanceName)) {
                                instanceName += "|" + attributeValue;
                            } else {
                                instanceName = attributeValue;
                            }
                        }
                    }
                }
            }
        }
        return instanceName;
    }

    /**
     * Gives other classes the StatDescriptor class name used here.
     */
    public static String getStatDescriptorClzStr() {
        return STAT_DESCRIPTOR_CLZ_STR;
    }

    /**
     * Inner class so run() can call the enclosing handler's private method with the fields set
     * just before runAsSystem.
     */
    class RunAsSystemPrivilegedAction implements PrivilegedExceptionAction {
        ObjectName perfOName;
        JMXMetricRuleDO jmxMetric;
        JMXAttributeDefinitionDO counterMapping;

        public Object run() throws Exception {
            reportMetricValuesRecursivelyInternal(perfOName, jmxMetric, counterMapping);
            return null;
        }
    }
}
