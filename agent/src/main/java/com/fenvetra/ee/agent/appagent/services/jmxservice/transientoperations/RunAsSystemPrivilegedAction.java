/*
 * Reads WebSphere PMI statistics through a perf MBean and turns each PMI module into an MBean DTO
 * with numeric attributes. All WebSphere types are reached through reflection and
 * MBeanServer.invoke by name. A caller sets server, perfOName and mbeanQuery, then runs the
 * action. run() derives a metric path from the query pattern and obtains either one descriptor for
 * that path or the full module list. For each module it fetches the Stats, the module config and
 * its data-info list, then reads Count, Range/BoundedRange and Time statistics. A module count
 * limit and a total attribute limit bound the result.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.transientoperations;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.WebSphereUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Array;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

        /**
        Reads IBM WebSphere PMI (Performance Monitoring Infrastructure) modules and their statistics
        through the perf MBean and reports them as MBeans.
         **/
        class RunAsSystemPrivilegedAction implements PrivilegedExceptionAction {

        private static final IADLogger logger = ADLoggerFactory
                .getLogger("com.fenvetra.transientevent.jmx.RunAsSystemPrivilegedAction");


        private static final String GET_CONFIG = "getConfig";
        private static final String LIST_STAT_MEMBERS = "listStatMembers";
        private static final String GET_STATS_TYPE = "getStatsType";
        private static final String GET_STATS_ARRAY = "getStatsArray";

        /**
         * One TRUE-valued Boolean, shared as the second argument by the listStatMembers and
         * getStatsArray argument arrays.
         */
        private final Boolean trueBoolean =  new Boolean(true);
        private final int maxAttributes;
        private final int maxBeans;
        /**
         * Signatures are class-name strings because MBeanServer.invoke picks the target operation
         * by these names, not by Class objects.
         */
        private String[] listStatMembersSignature = {"com.ibm.websphere.pmi.stat.StatDescriptor", "java.lang.Boolean"};
        /**
         * Fixed arguments for listStatMembers, a null descriptor and TRUE, reused each time all
         * modules are listed.
         */
        private Object[] listStatMembersParams = {null,trueBoolean};

        /**
         * The leading "[L" and trailing ";" form the JVM binary name of a StatDescriptor array,
         * which is how invoke signatures name array parameters.
         */
        private String[] getStatsArraySignature = {"[Lcom.ibm.websphere.pmi.stat.StatDescriptor;", "java.lang.Boolean"};
        private String[] getConfigSignature = {"java.lang.String"};
        /**
         * Shared empty argument lists for the no-arg reflective calls such as getStatsType,
         * listAllData, toString and getName.
         */
        private Class[] emptyClsParams = new Class[0];
        private Object[] emptyObjParams = new Object[0];

        /**
         * Unit names parsed out of each data info's toString(). Matching is case-insensitive, and
         * units other than these four are skipped without producing an attribute.
         */
        private static final String COUNT_STATISTIC_LITERAL  = "CountStatistic";
        private static final String RANGE_STATISTIC_LITERAL  = "RangeStatistic";
        private static final String TIME_STATISTIC_LITERAL   = "TimeStatistic";
        private static final String BOUNDED_RANGE_STATISTIC   = "BoundedRangeStatistic";

        /**
         * These three fields are not set by the constructor. The caller must assign them before
         * run(), which dereferences mbeanQuery and uses server and perfOName directly.
         */
        MBeanServer server;
        ObjectName perfOName;
        MBeanQuery mbeanQuery;
        private WebSphereUtil webSphereUtil;

            /**
             * maxBeans caps the number of modules reported. maxAttributes caps the attributes
             * summed over all modules of one run. Both are fixed per instance.
             */
            public RunAsSystemPrivilegedAction(int maxBeans, int maxAttributes, WebSphereUtil webSphereUtil) {
                this.maxBeans = maxBeans;
                this.maxAttributes = maxAttributes;
                this.webSphereUtil =webSphereUtil;
            }

            /**
             * Returns an MBean[] with one entry per module whose descriptor has a non-empty path,
             * up to maxBeans. It returns null when no descriptors were obtained. Reflection and
             * invoke failures propagate as exceptions to the caller.
             */
            @Override
            public Object run() throws Exception {

                StringBuilder sb = new StringBuilder();
                // A non-empty pattern such as "a=x,b=y" gives {"x","y"}, which narrows the work to
                // the single module at that path.
                final String[] metricPaths = getMetricPath(mbeanQuery);

                // With no pattern, every module is listed by name only and no statistics are read.
                final boolean queryToLoadAllPMIModules = (StringOperations.isEmpty(mbeanQuery.getMbeanPattern()));
                if (logger.isDebugEnabled()) {
                    if (queryToLoadAllPMIModules) {
                        logger.debug("Query to load all PMI Modules. No attributes will be retrieved");
                    }
                }
                // Either a one-element array built from metricPaths or the full list from
                // listStatMembers.
                Object statDescriptors = getStaticDescriptor(metricPaths);
                if (null != statDescriptors) {
                    int noOfPMIModules = 0;
                    int noOfAttributes = 0;
                    int len = Array.getLength(statDescriptors);
                    List<MBean> mbeans;

                    // This only sizes the list. The actual cut-off is the noOfPMIModules check
                    // inside the loop.
                    if(len > maxBeans) {
                        String msg = "Number of PMI Modules [%d] exceeds the maximum reportable mbeans limit [%d].";
                        logger.warn(String.format(msg,len,maxBeans));
                        mbeans = new ArrayList<MBean>(maxBeans);
                    }
                    else {
                        mbeans = new ArrayList<MBean>(len);
                    }
                    for (int i = 0; i < len; i++) {
                        // noOfPMIModules counts only modules actually added, so null descriptors
                        // or ones with an empty path do not use up the limit. With maxBeans 50 and
                        // 80 usable descriptors, processing stops after the fiftieth added module.
                        if (noOfPMIModules >= maxBeans) {
                            logger.info("Max mbeans limit of [" + maxBeans + "] reached. Will stop processing the remaining PMIModules.");
                            break;
                        }
                        Object statDescriptor = Array.get(statDescriptors, i);
                        if (null != statDescriptor) {
                            // The descriptor's path array becomes the object name: a path
                            // {"a","b"} yields "WebSpherePMI:path0=a,path1=b".
                            String[] path = (String[]) ReflectionUtility.invokeSimpleGetter(statDescriptor, "getPath");
                            if (null != path && path.length > 0) {
                                // sb is shared by all modules, so it is reset before each name is
                                // built.
                                sb.setLength(0);
                                MBean mbean = new MBean();
                                sb.append("WebSpherePMI:");
                                for (int j = 0; j < path.length; j++) {
                                    if (j > 0) {
                                        sb.append(",");
                                    }
                                    sb.append("path").append(j).append("=").append(path[j]);
                                }
                                mbean.setObjectName(sb.toString());
                                if (queryToLoadAllPMIModules) {
                                    mbean.setAttributesPresent(false);
                                    mbean.setAttributes(new MBeanAttribute[0]);
                                } else {
                                    Map<String, Object> attributesToTrend = null;
                                    boolean isTrendingRequest = false;
                                    // A non-empty list turns on filtering, so only statistics
                                    // whose names appear in it are read. A null or empty list
                                    // means every supported statistic of the module is read.
                                    String[] attrs = mbeanQuery.getAttributesToTrend();
                                    if (null != attrs && attrs.length > 0) {
                                        isTrendingRequest = true;
                                        if (logger.isTraceEnabled()) {
                                            StringBuilder buf = new StringBuilder();
                                            buf.append("Following attributes have being requested for trending [");
                                            for (String attr : attrs) {
                                                buf.append(attr);
                                            }
                                            buf.append("]");
                                            logger.trace(buf.toString());
                                        }
                                        // The map is used as a name set: containsKey is the only
                                        // lookup done on it.
                                        attributesToTrend = new HashMap<String, Object>(attrs.length);
                                        for (String attr : attrs) {
                                            attributesToTrend.put(attr, null); // only the keys are used
                                        }
                                    }else {
                                        if(logger.isTraceEnabled()) {
                                            logger.trace("No attributes found for trending");
                                        }
                                    }
                                    // getStatsArray takes an array of descriptors, so a
                                    // one-element array of the descriptor's own runtime class is
                                    // built to carry just this module.
                                    Class statDescriptorClz = statDescriptor.getClass();
                                    Object newStatDescriptorsArray = Array.newInstance(statDescriptorClz, 1);

                                    Object[] getStatsArrayParams = new Object[2];
                                    Object[] getConfigParams = new Object[1];
                                    Object[] getStatisticParams = new Object[1];
                                    // getStatistic is looked up with a single String parameter.
                                    // getStatisticParams is refilled with each statistic name
                                    // before the call.
                                    Class[] getStatisticSignature = Types.STRING_CLASS_ARRAY;
                                    Array.set(newStatDescriptorsArray, 0, statDescriptor);
                                    Array.set(getStatsArrayParams, 0, newStatDescriptorsArray);
                                    Array.set(getStatsArrayParams, 1, trueBoolean);
                                    // The perf MBean returns an array of Stats objects for the
                                    // descriptors passed in. A null or empty result logs a warning
                                    // and leaves this module without attributes.
                                    Object statsArray = server.invoke(perfOName, GET_STATS_ARRAY, getStatsArrayParams, getStatsArraySignature);
                                    if (null != statsArray && Array.getLength(statsArray) > 0) {
                                        // Only the first Stats entry is used, matching the single
                                        // descriptor sent.
                                        Object stats = Array.get(statsArray, 0);
                                        // The stats type names the module's config, which
                                        // getConfig returns. listAllData on that config lists the
                                        // module's data infos, one per statistic.
                                        String statsType = (String) ReflectionUtility.invokeMethod(stats, GET_STATS_TYPE, emptyClsParams, emptyObjParams);
                                        Array.set(getConfigParams, 0, statsType);
                                        Object pmiModuleConfig = server.invoke(perfOName, GET_CONFIG, getConfigParams, getConfigSignature);
                                        Object pmidatainfoarray = ReflectionUtility.invokeMethod(pmiModuleConfig, "listAllData", emptyClsParams, emptyObjParams);
                                        if (null != pmidatainfoarray) {
                                            int len1 = Array.getLength(pmidatainfoarray);
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("No of attributes found [" + len1 + "] in PMIModule [" + pmiModuleConfig + "]");
                                            }
                                            // Check number of attributes
                                            int attributesCount = noOfAttributes + len1;
                                            // The budget check counts every data info in the
                                            // module, not just the ones that end up added, while
                                            // noOfAttributes grows only by added values. With
                                            // maxAttributes 100 and 90 already added, a module
                                            // with 15 data infos gives 105 and is reported with no
                                            // attributes. A later module with 10 gives exactly 100
                                            // and is still loaded.
                                            if (attributesCount > maxAttributes) {
                                                mbean.setAttributesPresent(false);
                                                mbean.setAttributes(new MBeanAttribute[0]);
                                                // Do not load attributes for this Bean
                                                if (logger.isDebugEnabled()) {
                                                    logger.debug("No of attributes [" + attributesCount + "] has exceeded the maximum limit of [" + maxAttributes + "]. No attributes will be loaded for PMIModule [" + mbean.getObjectName() + "]");
                                                }
                                            } else {
                                                List<MBeanAttribute> attributes = new ArrayList<MBeanAttribute>((len1));
                                                for (int m = 0; m < len1; m++) {
                                                    Object pmiDataInfo = Array.get(pmidatainfoarray, m);
                                                    String toString = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "toString", emptyClsParams, emptyObjParams);
                                                    // The unit is the text between "type=" and the next
                                                    // comma of the data info's string, so
                                                    // "...type=CountStatistic,..." yields
                                                    // "CountStatistic".
                                                    int index = toString.indexOf("type=");
                                                    int indexOfComma = toString.indexOf(",", index);
                                                    String unit = toString.substring(index + 5, indexOfComma);
                                                    // CountStatistic values are read with getCount and
                                                    // the type is tagged " {Count}". The Range and Time
                                                    // branches below follow the same steps with
                                                    // getCurrent and getTotalTime.
                                                    if (COUNT_STATISTIC_LITERAL.equalsIgnoreCase(unit)) {
                                                        String statisticName = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "getName", emptyClsParams, emptyObjParams);
                                                        // When filtering is on, a name outside the requested
                                                        // set is skipped before any statistic is fetched, so
                                                        // it does not count toward noOfAttributes.
                                                        if (isTrendingRequest && !attributesToTrend.containsKey(statisticName)) {
                                                            if (logger.isTraceEnabled()) {
                                                                logger.trace("Not part of the trending set of attributes. Will not retrieve this attribute [" + statisticName + "]");
                                                            }
                                                        } else {
                                                            Array.set(getStatisticParams, 0, statisticName);
                                                            // The statistic is fetched by name from the module's
                                                            // Stats object. A null statistic or a null converted
                                                            // value skips the attribute with a debug message.
                                                            Object statistic = ReflectionUtility.invokeMethod(stats, "getStatistic", getStatisticSignature, getStatisticParams);
                                                            if (null != statistic) {
                                                                Object value = ReflectionUtility.invokeSimpleGetter(statistic, "getCount");
                                                                // getValue turns the raw value into a long where it
                                                                // can; a Long count stays as it is.
                                                                value = JMXTransientOperationsUtils.getValue(value);
                                                                if (null != value) {
                                                                    noOfAttributes++;
                                                                    MBeanAttribute attribute = new MBeanAttribute();
                                                                    attribute.setName(statisticName);
                                                                    attribute.setType(unit + " {Count}");
                                                                    attribute.setValue(value);
                                                                    attributes.add(attribute);
                                                                    if (logger.isTraceEnabled()) {
                                                                        logger.trace("Added attribute number [" + noOfAttributes + "], [" + toString + "] for statDescriptor [" + statDescriptor + "]");
                                                                    }
                                                                } else {
                                                                    if (logger.isDebugEnabled()) {
                                                                        logger.debug("Value for statistic [" + statisticName + "] is NULL. This attribute will not be included");
                                                                    }
                                                                }
                                                            } else {
                                                                if (logger.isDebugEnabled()) {
                                                                    logger.debug("Statistic for [" + statisticName + "] is NULL. This attribute will not be included.");
                                                                }
                                                            }
                                                        }
                                                    } else if (RANGE_STATISTIC_LITERAL.equalsIgnoreCase(unit) || BOUNDED_RANGE_STATISTIC.equalsIgnoreCase(unit)) {
                                                        String statisticName = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "getName", emptyClsParams, emptyObjParams);
                                                        if (isTrendingRequest && !attributesToTrend.containsKey(statisticName)) {
                                                            if (logger.isTraceEnabled()) {
                                                                logger.trace("Not part of the trending set of attributes. Will not retrieve this attribute [" + statisticName + "]");
                                                            }
                                                        } else {
                                                            Array.set(getStatisticParams, 0, statisticName);
                                                            Object statistic = ReflectionUtility.invokeMethod(stats, "getStatistic", getStatisticSignature, getStatisticParams);
                                                            if (null != statistic) {
                                                                Object value = ReflectionUtility.invokeSimpleGetter(statistic, "getCurrent");
                                                                value = JMXTransientOperationsUtils.getValue(value);
                                                                if (null != value) {
                                                                    noOfAttributes++;
                                                                    MBeanAttribute attribute = new MBeanAttribute();
                                                                    attribute.setName(statisticName);
                                                                    attribute.setType(unit + " {Current}");
                                                                    attribute.setValue(value);
                                                                    attributes.add(attribute);
                                                                    if (logger.isTraceEnabled()) {
                                                                        logger.trace("Added attribute number [" + noOfAttributes + "], [" + toString + "] for statDescriptor [" + statDescriptor + "]");
                                                                    }
                                                                } else {
                                                                    if (logger.isDebugEnabled()) {
                                                                        logger.debug("Value for statistic [" + statisticName + "] is NULL. This attribute will not be included");
                                                                    }
                                                                }
                                                            } else {
                                                                if (logger.isDebugEnabled()) {
                                                                    logger.debug("Statistic for [" + statisticName + "] is NULL. This attribute will not be included.");
                                                                }
                                                            }
                                                        }
                                                    } else if (TIME_STATISTIC_LITERAL.equalsIgnoreCase(unit)) {
                                                        String statisticName = (String) ReflectionUtility.invokeMethod(pmiDataInfo, "getName", emptyClsParams, emptyObjParams);
                                                        if (isTrendingRequest && !attributesToTrend.containsKey(statisticName)) {
                                                            if (logger.isTraceEnabled()) {
                                                                logger.trace("Not part of the trending set of attributes. Will not retrieve this attribute [" + statisticName + "]");
                                                            }
                                                        } else {
                                                            Array.set(getStatisticParams, 0, statisticName);
                                                            Object statistic = ReflectionUtility.invokeMethod(stats, "getStatistic", getStatisticSignature, getStatisticParams);
                                                            if (null != statistic) {
                                                                Object value = ReflectionUtility.invokeSimpleGetter(statistic, "getTotalTime");
                                                                value = JMXTransientOperationsUtils.getValue(value);
                                                                if (null != value) {
                                                                    noOfAttributes++;
                                                                    MBeanAttribute attribute = new MBeanAttribute();
                                                                    attribute.setName(statisticName);
                                                                    attribute.setType(unit + " {Total Time}");
                                                                    attribute.setValue(value);
                                                                    attributes.add(attribute);
                                                                    if (logger.isTraceEnabled()) {
                                                                        logger.trace("Added attribute number [" + noOfAttributes + "], [" + toString + "] for statDescriptor [" + statDescriptor + "]");
                                                                    }
                                                                } else {
                                                                    if (logger.isDebugEnabled()) {
                                                                        logger.debug("Value for statistic [" + statisticName + "] is NULL. This attribute will not be included");
                                                                    }
                                                                }
                                                            } else {
                                                                if (logger.isDebugEnabled()) {
                                                                    logger.debug("Statistic for [" + statisticName + "] is NULL. This attribute will not be included.");
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                                // Attributes are set here only when the module
                                                // fitted the budget. attributesPresent is not set on
                                                // this path.
                                                mbean.setAttributes(attributes.toArray(new MBeanAttribute[attributes.size()]));
                                            }
                                        } else {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("No attributes found for PMIModule [" + pmiModuleConfig + "]");
                                            }
                                        }
                                    } else {
                                        // The module is still added below, with neither attributes
                                        // nor attributesPresent set.
                                        logger.warn("Warning - Stats is NULL or EMPTY for statDescriptor [" + statDescriptor + "]");
                                    }
                                }
                                // Every module with a non-empty path is added whatever happened to
                                // its attributes, and only then counted toward maxBeans.
                                mbeans.add(mbean);
                                noOfPMIModules++;
                            }
                        }
                    }
                    return mbeans.toArray(new MBean[mbeans.size()]);
                } else {
                    logger.warn("No PMIModule statDescriptors found.");
                    // Returning null, not an empty array, tells the caller no descriptors were
                    // available at all.
                    return null;
                }
            }

        /**
         * Returns either a one-element array holding a new descriptor for the given path, or
         * whatever listStatMembers returns when no path was given.
         */
        private Object getStaticDescriptor(String[] metricPaths) throws Exception{
                Object statDescriptors;
                if(null!=metricPaths && metricPaths.length>0) {
                    // StatDescriptor is loaded by name through the server's class loader
                    // repository, so this code references no WebSphere class directly.
                    Class statDescriptorClz = JMXTransientOperationsUtils.tryLoadingClassFromMBeanServerClassLoaderRepository(server, "com.ibm.websphere.pmi.stat.StatDescriptor", webSphereUtil);
                    statDescriptors = Array.newInstance(statDescriptorClz, 1);
                    // Wrapping metricPaths in an Object[] makes newInstance pass the whole
                    // String[] as the constructor's one argument, instead of spreading its
                    // elements as separate arguments.
                    Object statDescriptor = statDescriptorClz.getConstructor(String[].class).newInstance(new Object[]{metricPaths});
                    Array.set(statDescriptors, 0, statDescriptor);
                }else {
                    // Without a path, listStatMembers on the perf MBean supplies the descriptors,
                    // using the fixed null-descriptor and TRUE arguments.
                    statDescriptors = server.invoke(perfOName, LIST_STAT_MEMBERS, listStatMembersParams, listStatMembersSignature);
                }
                return statDescriptors;
        }


    /**
     *
     * @param mBeanQuery: The mbean query object to evaluate
     * @return : Array of String's comprising of a single MBeanPath
     *           This method expects the MBeanPattern to be specified as PMIModule Key/value pairs in the
     *           Format key1=value1,k2=v2,ki=vi . For example - "path=Single,type=DB Connection 2,group=WebSphere j2c"
     */
    private String[] getMetricPath(MBeanQuery mBeanQuery) {
        if (logger.isDebugEnabled()) {
            logger.debug("Evaluating mBeanQuery [" + mBeanQuery + "]");
        }
            // Only the values of the pattern's key=value pairs are kept, in pattern order, and the
            // keys are ignored: "a=x,b=y" gives {"x","y"}. A piece without exactly one "=", such
            // as "b" or "c=d=e", is dropped, so "a=x,b" gives {"x"}.
            List<String> metricPath = new ArrayList<String>();
            // Values come from the mbeanQuery field, and the parameter only appears in the debug
            // message, so the field must be set before this is called.
            if (!StringOperations.isEmpty(mbeanQuery.getMbeanPattern())) {
                String mbeanPattern = mbeanQuery.getMbeanPattern();
                String[] nvPairs = mbeanPattern.split(",");
                if(nvPairs!=null) {
                for (int i = 0; i < nvPairs.length; i++) {
                    String nvPair = nvPairs[i];
                    String[] kv = nvPair.split("=");
                    if (null != kv && kv.length == 2) {
                        metricPath.add(kv[1]);
                    }
                }
             }
            }
            // An empty array is returned when the pattern is empty or has no valid pairs, which
            // makes getStaticDescriptor fall back to listing all modules.
            return metricPath.toArray(new String[metricPath.size()]);
    }


    }
