/*
 * Collects per-transaction diagnostic data: named lists of values captured from instrumented
 * methods, and lists of timings per info point, each bounded by limits read from the transaction
 * monitor. Instrumented calls enter through addDataForMethod, which hands off to the helper. The
 * helper calls back processFor for each applicable rule, which extracts a value per gatherer
 * config, transforms it and stores it with addData. getUserData later flattens both collections
 * into one string map, adds marker entries when limits refused data, and caches that map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.MethodEnvironmentTransformationContext;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.collection.hppc.IntArrayList;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class POJODataGatherer {

    /**
     * Built with the private constructor, so its three limits keep their default of zero. As a
     * result addData and addInfoPointData refuse every name not already present, and
     * isMethodDataLimitReached singles this instance out to report false.
     */
    public static POJODataGatherer EMPTY_DATA_GATHERER = new POJODataGatherer(
            AgentCollectionHelper.<String, ArrayList<Object>>emptyMap(),
            AgentCollectionHelper.<String, IntArrayList>emptyMap());

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.POJODataGatherer");
    private Map<String, ArrayList<Object>> methodData = null;
    private Map<String, IntArrayList> infoPointData = null;
    private Map<String, String> userData = null;
    /**
     * gathererLimit and infoPointLimit record that a new name was refused. perGathererLimit and
     * perInfoPointLimit record that some list hit the points limit, and they are shared by all
     * names in this instance.
     */
    private boolean gathererLimit;
    private boolean infoPointLimit;
    private boolean perGathererLimit;
    private boolean perInfoPointLimit;
    private int dataGathererLimit;
    private int dataGathererPointsLimit;
    private int dataGathererLengthLimit;

    /**
     * Reads the limits once, so later changes on the transaction monitor do not reach an existing
     * instance.
     */
    public POJODataGatherer() {
        dataGathererLimit = TransactionMonitoringService.getTransactionMonitor().getMaxDataGatherer();
        dataGathererPointsLimit = TransactionMonitoringService.getTransactionMonitor().getMaxDataPointsPerGatherer();
        dataGathererLengthLimit = TransactionMonitoringService.getTransactionMonitor().getMaxDataLengthPerGatherer();
    }

    private POJODataGatherer(Map<String, ArrayList<Object>> directUserData, Map<String, IntArrayList> infoPointData) {
        this.methodData = directUserData;
        this.infoPointData = infoPointData;
    }

    /**
     * Counts distinct names, not values. It is false while nothing has been added, because
     * methodData is only created on first use.
     */
    public boolean isMethodDataLimitReached() {
        return this != EMPTY_DATA_GATHERER && this.methodData != null && this.methodData.size() >= dataGathererLimit;
    }

    public boolean shouldAdd(DataGathererErrorCheck result) {
        //data is always added, including the error message of a failed extraction
        return true;
    }

    /**
     * Returns false when a limit refused the value. The map is created on first use.
     */
    public boolean addData(String name, Object value) {
        if (logger.isDebugEnabled()) {
            logger.debug("adding user data " + value + " for name " + name);
        }

        if (methodData == null)
            methodData = new LinkedHashMap<String, ArrayList<Object>>();
        ArrayList<Object> objects = getUserDataListToAddTo(name);
        if (objects != null) {
            objects.add(value);
            return true;
        }

        return false;

    }

    /**
     * Returns null to refuse a value. Example with a points limit of 3: the first three values for
     * a name go in, the fourth call appends the limit message as a fourth entry and is refused,
     * and later calls are refused silently. Because perGathererLimit belongs to the instance, only
     * the first name to reach the limit gets that message.
     */
    private ArrayList<Object> getUserDataListToAddTo(String name) {
        ArrayList<Object> objects = methodData.get(name);
        if (objects == null) {
            // A new name is refused once the number of names reaches dataGathererLimit. Existing
            // names can still take values.
            if (methodData.size() >= dataGathererLimit) {
                if (!gathererLimit) {
                    gathererLimit = true;
                }
                return null;
            } else {
                objects = new ArrayList<Object>(4);
                methodData.put(name, objects);
            }
        }

        if (objects.size() >= dataGathererPointsLimit) {
            if (!perGathererLimit) {
                objects.add("Max data points per gatherer limit " + dataGathererPointsLimit + " reached");
                perGathererLimit = true;
            }
            return null;
        }
        return objects;
    }

    /*same limit handling as above, for info point data*/
    public boolean addInfoPointData(String infoPoint, int timeTaken) {
        if (infoPointData == null)
            infoPointData = new HashMap<String, IntArrayList>(4);

        IntArrayList infoPointListToAddTo = getInfoPointListToAddTo(infoPoint);
        if (infoPointListToAddTo != null) {
            infoPointListToAddTo.add(timeTaken);
            return true;
        }
        return false;
    }

    /**
     * Mirrors getUserDataListToAddTo. A new info point is also bounded by dataGathererLimit, not
     * by a separate info point count.
     */
    private IntArrayList getInfoPointListToAddTo(String infoPoint) {
        IntArrayList infoData = infoPointData.get(infoPoint);
        if (infoData == null) {
            if (infoPointData.size() >= dataGathererLimit) {
                if (!infoPointLimit) {
                    infoPointLimit = true;
                }
                return null;
            } else {
                infoData = new IntArrayList();
                infoPointData.put(infoPoint, infoData);
            }
        }

        if (infoData.size() >= dataGathererPointsLimit) {
            if (!perInfoPointLimit) {
                // marker value for the per info point limit
                infoData.add(-123);
                perInfoPointLimit = true;
            }
            return null;
        }
        return infoData;
    }

    /**
     * Built on the first call and cached, so data added afterwards does not appear in later
     * results.
     */
    public Map<String, String> getUserData() {
        if (userData != null) {
            return userData;
        }

        Map<String, String> tempUserData;
        if (isEmptyMethodData() && isEmptyInfoData()) {
            tempUserData = AgentCollectionHelper.emptyMap();
        } else {
            tempUserData = new HashMap<String, String>();
            if (!isEmptyMethodData()) {
                for (String name : methodData.keySet()) {
                    ArrayList<Object> objects = methodData.get(name);
                    // Each name's values are joined into one string, with the per-gatherer length
                    // limit passed along.
                    String value = ArrayUtils.objectArrayListToString(objects, dataGathererLengthLimit);
                    tempUserData.put(name, value);
                }
                // The gatherer limit entry is written only when some method data exists. The info
                // point limit entry is written only when some info point data exists.
                if (gathererLimit) {
                    tempUserData.put("Gatherer Limit Reached", "Max Number of data gatherer capture reached.");
                }
            }

            if (!isEmptyInfoData()) {
                for (String infoPointId : infoPointData.keySet()) {
                    tempUserData.put("Info Point [" + infoPointId + "]",
                            "Time taken = " + infoPointData.get(infoPointId).toString(dataGathererLengthLimit));
                }

                if (infoPointLimit) {
                    tempUserData.put("Info Point Limit Reached", "Max Number of info point data capture reached.");
                }
            }
        }

        userData = CollectionHelper.unmodifiableMap(tempUserData);

        return userData;
    }

    private boolean isEmptyMethodData() {
        return this.methodData == null || methodData.size() == 0;
    }

    private boolean isEmptyInfoData() {
        return this.infoPointData == null || infoPointData.size() == 0;
    }

    /**
     * Returns false only when methodData already holds more names than dataGathererLimit.
     * Otherwise it returns true, whether or not the helper ends up adding anything.
     */
    public boolean addDataForMethod(Object invokedObject, String className, String methodName,
                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                    int transformationID) {
        if (methodData == null)
            methodData = new LinkedHashMap<String, ArrayList<Object>>();

        if (methodData.size() > dataGathererLimit) {
            return false;
        }
        POJODataGathererHelper.processFromTransformationId(this, invokedObject, className, methodName,
                paramValues, thrownException, returnValue, transformationID);
        return true;
    }

    protected void processFor(MethodEnvironmentTransformationContext transformationContext,
                              Object invokedObject, String className, String methodName,
                              Object[] paramValues, Throwable thrownException, Object returnValue) {
        // The method definition is checked against the actual call before any config runs, and a
        // mismatch adds nothing.
        if (!InstrumentationPointUtil.matchMethod(transformationContext.getMethodDefinition(), invokedObject,
                methodName, className, paramValues, thrownException, returnValue)) {
            logger.debug("not applying data gatherer as method definition does not match");
            return;
        }

        for (MethodInvocationDataGathererConfig invocationTransformerConfig : transformationContext.getTransformationConfig()) {
            DataGathererErrorCheck result = new DataGathererErrorCheck();
            Object data = extractData(invokedObject, className, methodName, paramValues, returnValue, invocationTransformerConfig, result);
            // With the helper's current stubs isAsync is always false, so data goes straight to
            // the transform step.
            if (POJODataGathererHelper.isAsync(data)) {
            	if (!POJODataGathererHelper.isAsyncCompleted(data)) {
                    POJODataGathererHelper.addPendingTaskObjects(data, invocationTransformerConfig, this);
                    continue;
                } else {
                    data = POJODataGathererHelper.getAsyncResult(data);
                }
            }

            // The first refused add ends the loop, so configs after it are skipped for this call.
            if (!transformObjectAndAddData(data, invocationTransformerConfig, result)) {
                return;
            }
        }
    }

    public boolean transformObjectAndAddData(Object data, MethodInvocationDataGathererConfig invocationTransformerConfig, DataGathererErrorCheck result) {
        data = transformObject(data, invocationTransformerConfig, result);
        // shouldAdd always returns true, so this returns exactly what addData returns.
        if (!shouldAdd(result) || addData(invocationTransformerConfig.getName(), data)) {
            return true;
        }
        return false;
    }

    public Object transformObject(Object transformee, MethodInvocationDataGathererConfig invocationTransformerConfig, DataGathererErrorCheck result) {
        // A null value skips the transformer and is stored as null, unless the check result is
        // already invalid. An invalid result stores its error message under the config name
        // instead.
        if (transformee != null) {
            transformee = InstrumentationPointUtil.getTransformedResult(transformee,
                    invocationTransformerConfig.getObjectDataTransformer(), result);
        }
        if (!result.isValid()) {
            transformee = result.getErrorMessage();
        }
        return transformee;
    }

    protected Object extractData(Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue,
                                 MethodInvocationDataGathererConfig invocationTransformerConfig, DataGathererErrorCheck result) {
        return InstrumentationPointUtil.getObjectToTransform(invokedObject, className, methodName, paramValues, returnValue, invocationTransformerConfig, result);
    }


    /**
     * The trace output is for logging only; the answer comes from the context's APM flag.
     */
    protected boolean shouldProcess(MethodEnvironmentTransformationContext transformationContext) {
        if (logger.isTraceEnabled())
            logger.traceParams("Snapshots enabled : [{}] for method definition[{}] and gatherer config [{}]",
                    transformationContext.isEnabledForApm(),
                    transformationContext.getMethodDefinition(),
                    CollectionHelper.arrayToString(transformationContext.getTransformationConfig()));

        return transformationContext.isEnabledForApm();
    }
}
