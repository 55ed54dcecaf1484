/*
 * Reads task, process, BPD, project and coach details out of the process server's own objects by
 * reflection, and records them on the current transaction as custom data. Each getter takes a
 * logger and a target object. On null input or a reflection failure it returns null or "" and logs
 * the failure, so callers can feed one result into the next, for example task id to task to BPD
 * reference to BPD name. Server classes, static methods and the services-core singleton are looked
 * up lazily through the calling thread's context class loader and kept in weak references. Each is
 * filled by a synchronized initializer that re-checks before loading. addBasicIbmBpmData writes
 * each group of fields only while its metadata marker is absent from the transaction context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm;

import com.appdynamics.apm.appagent.api.DataScope;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IbmBpmUtils implements IbmBpmConstants {

    /**
     * Cached static Id.getId(String) method, used by getTaskIdFromHttpUrl. Weak references here
     * and below do not keep the loaded server classes reachable. If a reference is cleared, the
     * next caller sees null and loads it again.
     */
    private WeakReference<Method> getWebIdMethod = new WeakReference<Method>(null);

    private WeakReference<Method> getExecutionContextOfTaskMethod = new WeakReference<>(
            null);

    private WeakReference<Method> getProjectMethod = new WeakReference<>(null);

    /**
     * Singleton returned by ExternalClientServicesCore.getInstance(), shared by
     * getTaskFromExternalClientServices and getBpdName.
     */
    private WeakReference<Object> externalClientServicesCoreInstance = new WeakReference<Object>(null);
    
    /**
     * Server class objects used as the exact parameter types when getBpdName looks up
     * getBpdNameByRef.
     */
    private WeakReference<Class<?>> versioningContextClass = new WeakReference<Class<?>>(null);
    
    private WeakReference<Class<?>> referenceClass = new WeakReference<Class<?>>(null);


    /**
     * No state to set up; every cache starts empty and fills on first use.
     */
    @Inject
    public IbmBpmUtils() {

    }

    /**
     * Returns the object in the handler's "request" field, going one level deeper when that
     * object's class simple name ends with RequestWrapper. For example, a handler whose field
     * holds a FooRequestWrapper yields the wrapper's own "request" field. Only one wrapper level
     * is removed.
     */
    public Object extractRequestFromObject(final IADLogger logger, final Object requestObject) {
        if (requestObject == null) {
            logger.debug("Handler object is null. Request object cannot be retrieved.");

            return null;
        }

        try {
            Object extractedRequest = ReflectionUtility.getField(requestObject, "request", true);

            // unwrap a request wrapper to reach the underlying request
            if (extractedRequest != null && extractedRequest.getClass().getSimpleName().endsWith("RequestWrapper")) {
                extractedRequest = ReflectionUtility.getField(extractedRequest, "request", true);
            }

            return extractedRequest;
        } catch (ReflectionException e) {
            // Unlike the other getters, this failure is logged at warn level, and only when the
            // exception is not flagged as cached.
            if (e.isCached() == false) {
                logger.warn("Error in retrieving requestObject : " + e.getMessage(), e.getCause());
            }
        }

        return null;
    }

    /**
     * Synchronized with a second null check, so a thread that waited on the lock finds the method
     * already stored and skips the lookup. Passing false to Class.forName loads the class without
     * running its static initializers. The context class loader of the calling thread must be able
     * to see the server classes.
     */
    private synchronized void initializeGetWebIdMethod() throws Exception {
        if (getWebIdMethod.get() == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class clazz = Class.forName("com.lombardisoftware.component.common.web.Id", false, loader);

            getWebIdMethod = new WeakReference<Method>(ReflectionUtility.getMethodFromClass(clazz, "getId",
                    Types.STRING_CLASS_ARRAY));
        }
    }

    /**
     * Finds the first query parameter whose lowercased name contains "taskid" and turns its value
     * into an id object through the server's Id.getId. For "a=1&bpmTaskId=42" the pairs are
     * ["a","1"] and ["bpmTaskId","42"], and "42" is passed on. Parameters without "=" are skipped.
     * The value is not URL-decoded, and "taskId=x=y" yields only "x".
     */
    public Object getTaskIdFromHttpUrl(final IADLogger logger, final String urlString) {
        if (StringOperations.isEmpty(urlString)) {
            logger.debug("Error getting task id from http url : url is empty.");

            return null;
        }

        try {
            // A malformed URL throws here and ends in the catch below, returning null.
            URL url = new URL(urlString);
            String queryString = url.getQuery();

            if (StringOperations.isEmpty(queryString)) {
                logger.debug("Error getting task id from http url : query string is empty");

                return null;
            }

            String taskIdString = null;
            String[] params = queryString.split("&");
            for (String param : params) {
                String[] pair = param.split("=");

                if (pair.length > 1 && pair[0].toLowerCase().contains("taskid")) {
                    taskIdString = pair[1];

                    break;
                }
            }

            if (taskIdString == null) {
                logger.debug("Error getting task id from http url : no taskId parameter exists in query string");
                return null;
            }

            // call com.lombardisoftware.component.common.web.Id.getId(String)
            if (getWebIdMethod.get() == null) {
                // Loaded only when a taskId value was found, so URLs without one never touch the
                // server classes.
                initializeGetWebIdMethod();
            }

            // getId is static, so the receiver is null; any failure, including one thrown inside
            // getId, is caught below.
            return getWebIdMethod.get().invoke(null, taskIdString);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error getting task id from http url : " + e.getMessage(), e.getCause());
            }
        }

        return null;
    }

    /**
     * The task id is whatever the id object's getValue() returns.
     */
    public Object getTaskIdFromIdObject(final IADLogger logger, final Object idObject) {
        if (idObject == null) {
            logger.debug("Error getting task id from ID : idObject is null.");

            return null;
        }

        try {
            return ReflectionUtility.invokeSimpleGetter(idObject, "getValue");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting task id from ID : " + e.getMessage(), e.getCause());
                }
            }
        }

        return null;
    }

    /**
     * Looks up getTask by the parameter type name java.math.BigDecimal and passes taskId as its
     * only argument.
     */
    public Object getTaskFromWebWorkflowManager(final IADLogger logger, final Object webWorkflowManager,
            final Object taskId) {
        if (webWorkflowManager == null || taskId == null) {
            logger.debug("Error getting task object from WebWorkflowManager : targetObject is null.");

            return null;
        }

        try {
            return ReflectionUtility.invokeMethod(webWorkflowManager, "getTask", new String[] { "java.math.BigDecimal" },
                    new Object[] { taskId });
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting task object from WebWorkflowManager : " + e.getMessage(),
                            e.getCause());
                }
            }
        }

        return null;
    }

    /**
     * Failures give "" rather than null, so the result can be used directly as text.
     */
    public String getIdFromTCallActivity(final IADLogger logger, final Object tCallActivity) {
        if (tCallActivity == null) {
            logger.debug("Error getting activity id from TCallActivity : tCallActivityObject is null.");

            return "";
        }

        try {
            return (String) ReflectionUtility.invokeSimpleGetter(tCallActivity, "getId");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting activity id from TCallActivity : " + e.getMessage(), e.getCause());
                }
            }
        }

        return "";
    }

    public String getNameFromTCallActivity(final IADLogger logger, final Object tCallActivity) {
        if (tCallActivity == null) {
            logger.debug("Error getting activity name from TCallActivity : tCallActivityObject is null.");

            return "";
        }

        try {
            return (String) ReflectionUtility.invokeSimpleGetter(tCallActivity, "getName");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting activity name from TCallActivity: " + e.getMessage(), e.getCause());
                }
            }
        }

        return "";
    }

    /**
     * Two hops: the handler's getService(), then that service's getName().
     */
    public String getImplementationNameFromActionHandler(final IADLogger logger, final Object actionHandler) {
        if (actionHandler == null) {
            logger.debug("Error getting implementation name from ServiceStartActionHandler : handlerObject is null.");

            return "";
        }

        try {
            Object service = ReflectionUtility.invokeSimpleGetter(actionHandler, "getService");

            return (String) ReflectionUtility.invokeSimpleGetter(service, "getName");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting implementation name from ServiceStartActionHandler : "
                            + e.getMessage(), e.getCause());
                }
            }
        }

        return "";
    }

    /**
     * Reads the handler's caller task id and passes it back to the handler's own getTask, looked
     * up with a java.lang.String parameter.
     */
    public Object getTaskFromActionHandler(final IADLogger logger, final Object actionHandler) {
        if (actionHandler == null) {
            logger.debug("Error getting task object from ServiceStartActionHandler : handlerObject is null.");

            return null;
        }

        try {
            // get TaskId
            Object callerTaskId = ReflectionUtility.invokeSimpleGetter(actionHandler, "getCallerTaskId");

            // get Task
            return ReflectionUtility.invokeMethod(actionHandler, "getTask", new String[] { "java.lang.String" },
                    new Object[] { callerTaskId });
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting task object from ServiceStartActionHandler : " + e.getMessage(),
                            e.getCause());
                }
            }
        }

        return null;
    }

    /**
     * Catches every Exception here, not only ReflectionException, so any failure of the getter
     * returns null.
     */
    public Object getExecContextFromCoachContext(final IADLogger logger, final Object execContextOfCoach) {
        if (execContextOfCoach == null) {
            logger.debug("Error getting execution context from CodeGenExecutionContext : execContextObject is null");

            return null;
        }

        try {
            return ReflectionUtility.invokeSimpleGetter(execContextOfCoach, "getExecutionContext");
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error getting execution context from CodeGenExecutionContext : " + e.getMessage(),
                        e.getCause());
            }
        }

        return null;
    }

    public Object getTaskFromExecContext(final IADLogger logger, final Object execContext) {
        if (execContext == null) {
            logger.debug("Error getting task object from execution context : execContextObject is null");

            return null;
        }

        try {
            return ReflectionUtility.invokeSimpleGetter(execContext, "getTask");
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error getting task object from execution context : " + e.getMessage(), e.getCause());
            }
        }

        return null;
    }

    /**
     * Creates the services-core singleton on first use, then calls its getTask with a
     * java.math.BigDecimal parameter.
     */
    public Object getTaskFromExternalClientServices(final IADLogger logger, final Object taskId) {
        if (taskId == null) {
            logger.debug("Error getting task object : taskIdObject is null");

            return null;
        }

        try {
            if (externalClientServicesCoreInstance.get() == null) {
                initializeExternalClientServicesCoreInstance();
            }

            return ReflectionUtility.invokeMethod(externalClientServicesCoreInstance.get(), "getTask",
                    new String[] { "java.math.BigDecimal" }, new Object[] { taskId });
        } catch (ReflectionException e) {
            // ReflectionException is logged only when not flagged as cached. Other exceptions,
            // from class loading or getInstance, are logged below without an isDebugEnabled check.
            if (e.isCached() == false) {
                logger.debug("Error getting task object : " + e.getMessage(), e.getCause());
            }
        } catch (Exception e) {
            logger.debug("Error getting task object : " + e.getMessage(), e.getCause());
        }

        return null;
    }

    /**
     * The task's subject is used as its name.
     */
    public String getTaskName(final IADLogger logger, final Object taskObject) {
        if (taskObject == null) {
            logger.debug("Error getting task name from taskObject : taskObject is null.");

            return "";
        }

        try {
            return (String) ReflectionUtility.invokeSimpleGetter(taskObject, "getSubject");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting task name from taskObject : " + e.getMessage(), e.getCause());
                }
            }
        }

        return "";
    }

    /**
     * The returned reference is later passed as the second argument of getBpdName.
     */
    public Object getBpdRefFromTask(final IADLogger logger, final Object taskObject) {
        if (taskObject == null) {
            logger.debug("Error getting bpd ref from taskObject : taskObject is null.");

            return null;
        }

        try {
            return ReflectionUtility.invokeSimpleGetter(taskObject, "getCreatedByBpdRef");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting bpd ref from taskObject : " + e.getMessage(), e.getCause());
                }
            }
        }

        return null;
    }

    /**
     * Converts the id with toString(). A null id gives null, not "".
     */
    public String getTaskIdFromTask(final IADLogger logger, final Object taskObject) {
        if (taskObject == null) {
            logger.debug("Error getting task id from taskObject : taskObject is null.");

            return null;
        }

        try {
            Object taskIdObject = ReflectionUtility.invokeSimpleGetter(taskObject, "getTaskId");

            if (taskIdObject == null) {
                return null;
            }

            return taskIdObject.toString();
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                logger.debug("Error getting task id from taskObject : " + e.getMessage(), e.getCause());
            }
        }

        return null;
    }

    // getBpdInstanceIdFromTask
    public String getBpdIdFromTask(final IADLogger logger, final Object taskObject) {
        // Reads getBpdInstanceId() and returns its text, or null when it is absent or the call
        // fails.
        if (taskObject == null) {
            logger.debug("Error getting bpd instance id from taskObject : taskObject is null.");

            return null;
        }

        try {
            Object bpdIdObject = ReflectionUtility.invokeSimpleGetter(taskObject, "getBpdInstanceId");

            if (bpdIdObject == null) {
                return null;
            }

            return bpdIdObject.toString();
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                logger.debug("Error getting bpd instance id from taskObject : " + e.getMessage(), e.getCause());
            }
        }

        return null;
    }

    /**
     * Loads the helper class and the server Task class, and looks up the static
     * getExecutionContextOfTask(Task).
     */
    private synchronized void initializeGetExecutionContextOfTaskMethod() throws Exception {
        if (getExecutionContextOfTaskMethod.get() == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class clazz = Class.forName("com.lombardisoftware.component.common.workflow.ExecutionContextHelper",
                    false, loader);
            Class taskClass = Class.forName("com.lombardisoftware.client.persistence.Task", false, loader);

            getExecutionContextOfTaskMethod = new WeakReference<Method>(ReflectionUtility.getMethodFromClass(clazz,
                    "getExecutionContextOfTask", new Class[] { taskClass }));
        }
    }

    /**
     * The task must be an instance of the Task class seen by the context loader. Otherwise invoke
     * throws IllegalArgumentException, which is caught and turned into null.
     */
    public Object getExecContextOfTask(final IADLogger logger, final Object task) {
        if (task == null) {
            logger.debug("Error getting execution context of task : taskObject is null.");

            return null;
        }

        try {
            if (getExecutionContextOfTaskMethod.get() == null) {
                initializeGetExecutionContextOfTaskMethod();
            }

            return getExecutionContextOfTaskMethod.get().invoke(null, task);
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error getting execution context of task : " + e.getMessage(), e.getCause());
            }
        }

        return null;
    }

    /**
     * Two hops: getCurrentProcess() on the task's execution context, then getName() on that
     * process.
     */
    public String getProcessNameFromExecContextOfTask(final IADLogger logger, final Object execContextOfTask) {
        if (execContextOfTask == null) {
            logger.debug("Error getting process name from taskExecutionContext : taskExecutionContextObject is null.");

            return "";
        }

        try {
            Object process = ReflectionUtility.invokeSimpleGetter(execContextOfTask, "getCurrentProcess");

            return (String) ReflectionUtility.invokeSimpleGetter(process, "getName");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting process name from taskExecutionContext : " + e.getMessage(),
                            e.getCause());
                }
            }
        }

        return "";
    }

    /**
     * Walks coach, then its parent, then that parent's parent, and takes that object's getName()
     * as the process name.
     */
    public String getProcessNameFromExecContextOfCoach(final IADLogger logger, final Object execContextOfCoach) {
        if (execContextOfCoach == null) {
            logger.debug("Error getting process name from coachExecutionContext : coachExecutionContextObject is null.");

            return "";
        }

        try {
            Object coachNG = ReflectionUtility.invokeSimpleGetter(execContextOfCoach, "getCoachNG");
            Object processItem = ReflectionUtility.invokeSimpleGetter(coachNG, "getParent");
            Object process = ReflectionUtility.invokeSimpleGetter(processItem, "getParent");

            return (String) ReflectionUtility.invokeSimpleGetter(process, "getName");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting process name from coachExecutionContext : " + e.getMessage(),
                            e.getCause());
                }
            }

        }

        return "";
    }

    public String getCoachNameFromExecContextOfCoach(final IADLogger logger, final Object execContextOfCoach) {
        if (execContextOfCoach == null) {
            logger.debug("Error getting coach name from coachExecutionContext : coachExecutionContextObject is null.");

            return "";
        }

        try {
            return (String) ReflectionUtility.invokeSimpleGetter(execContextOfCoach, "getCoachName");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting coach name from coachExecutionContext : " + e.getMessage(),
                            e.getCause());
                }
            }
        }

        return "";
    }

    /**
     * The root versioning context is the input that getBpdName and getProjectName expect.
     */
    public Object getVersioningContextFromExecContext(final IADLogger logger, final Object execContext) {
        if (execContext == null) {
            logger.debug("Error getting versioning context from executionContext : targetObject is null.");

            return null;
        }

        try {
            return ReflectionUtility.invokeSimpleGetter(execContext, "getRootVersioningContext");
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting versioning context from executionContext : " + e.getMessage(),
                            e.getCause());
                }
            }
        }

        return null;
    }
    
    /**
     * The checked exceptions are not handled here; they reach the caller's catch (Exception)
     * block.
     */
    private synchronized void initializeExternalClientServicesCoreInstance() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        if (externalClientServicesCoreInstance.get() == null) {
        	ClassLoader loader = Thread.currentThread().getContextClassLoader();
 
            Class clazz = Class.forName("com.lombardisoftware.server.ejb.externalclient.ExternalClientServicesCore", false, loader);
            Method getInstanceMethod = clazz.getMethod("getInstance");
            
            externalClientServicesCoreInstance = new WeakReference<>(getInstanceMethod.invoke(null));
        }
    }

    private synchronized void initializeVersioningContextClass() throws ClassNotFoundException {
        if (versioningContextClass.get() == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            versioningContextClass = new WeakReference<Class<?>>(Class.forName("com.lombardisoftware.client.persistence.common.versioning.VersioningContext", false, loader));
        }
    }

    private synchronized void initializeReferenceClass() throws ClassNotFoundException {
        if (referenceClass.get() == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            referenceClass = new WeakReference<Class<?>>(Class.forName("com.lombardisoftware.client.persistence.common.Reference", false, loader));
        }
    }

    /**
     * Makes sure the services-core instance and both parameter classes are cached, then calls
     * getBpdNameByRef(VersioningContext, Reference) on the instance. Any failure returns "".
     */
    public String getBpdName(final IADLogger logger, final Object versioningContext, final Object bpdRef) {
        if (versioningContext == null || bpdRef == null) {
            logger.debug("Error getting BPD name : targetObject is null");

            return "";
        }
        
        try {
        	if (externalClientServicesCoreInstance.get() == null) {
        		initializeExternalClientServicesCoreInstance();
        	}
        	
        	if (versioningContextClass.get() == null) {
        		initializeVersioningContextClass();
        	}

        	if (referenceClass.get() == null) {
        		initializeReferenceClass();
        	}
        	
        	// The lookup uses Class objects, so the types and their order must match the declared
        	// parameters exactly.
        	Class[] argTypes = new Class[2];
        	argTypes[0] = versioningContextClass.get();
        	argTypes[1] = referenceClass.get();
        	
        	Object[] argObjects = new Object[2];
        	argObjects[0] = versioningContext;
        	argObjects[1] = bpdRef;
        	

        	return (String) ReflectionUtility.invokeMethod(externalClientServicesCoreInstance.get(),
                    "getBpdNameByRef", argTypes, argObjects);

        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting BPD name : " + e.getMessage(), e.getCause());
                }
            }
            
            return "";
            
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error getting BPD name : " + e.getMessage(), e.getCause());
            }
            return "";
        }
    }

    /**
     * Looks up the static RestHelper.getProject(VersioningContext). It loads VersioningContext
     * itself rather than reading the versioningContextClass cache.
     */
    private synchronized void initializeGetProjectMethod() throws Exception {
        if (getProjectMethod.get() == null) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            Class clazz = Class.forName("com.ibm.bpm.rest.util.RestHelper", false, loader);

            Class versioningContextClassObj = Class.forName(
                    "com.lombardisoftware.client.persistence.common.versioning.VersioningContext", false, loader);

            getProjectMethod = new WeakReference<Method>(ReflectionUtility.getMethodFromClass(clazz, "getProject",
                    new Class[] { versioningContextClassObj }));
        }
    }

    public String getProjectName(final IADLogger logger, final Object versioningContext) {
        if (versioningContext == null) {
            logger.debug("Error getting project name : targetObject is null.");

            return "";
        }
        
        try {
            if (getProjectMethod.get() == null) {
                initializeGetProjectMethod();
            }

            // Static call, so the receiver is null. The project name is then read straight from
            // its "name" field, not through a getter.
            Object project = getProjectMethod.get().invoke(null, new Object[] { versioningContext });

            return (String) ReflectionUtility.getField(project, "name", true);
        } catch (ReflectionException e) {
            if (e.isCached() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Error getting project name : " + e.getMessage(), e.getCause());
                }
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error getting project name : " + e.getMessage(), e.getCause());
            }
        }

        return "";
    }

    /**
     * Turns null or "" into "<UNKNOWN>"; a whitespace-only tag is returned unchanged.
     */
    public String replaceEmptyWithUnknownTag(final String tag) {
        if (tag == null || tag.equals("")) {
            return "<UNKNOWN>";
        }

        return tag;
    }

    /**
     * Puts the separator only between elements. For [a, b, c] and ", " the result is "a, b, c"; a
     * single element gets no separator, and null or empty lists give "".
     */
    public String listJoin(final List list, final String separator) {
        if (list == null || list.isEmpty()) {
            return "";
        }

        Iterator iterator = list.iterator();
        StringBuilder builder = new StringBuilder();

        builder.append(iterator.next().toString());

        while (iterator.hasNext()) {
            builder.append(separator);
            builder.append(iterator.next().toString());
        }

        return builder.toString();
    }

    /**
     * Adds four independent groups: task, BPD, project and process. Each group is written only if
     * its metadata key is absent. Once a group is written, its key is stored with a null value as
     * a marker, so later calls within the same transaction skip that group.
     */
    public void addBasicIbmBpmData(final ICurrentTransactionContext ctc, final Set<DataScope> dataScopes,
            IbmBpmPayload ibmBpmPayload, boolean snapshotEnabled) {
        if (!ctc.containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType.IBM_BPM_TASK_KEY)) {
            addIbmBpmData("TASK ID", ibmBpmPayload.getTaskId(), ctc, dataScopes, snapshotEnabled);
            addIbmBpmData("TASK NAME", ibmBpmPayload.getTaskName(), ctc, dataScopes, snapshotEnabled);

            ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.IBM_BPM_TASK_KEY, null);
        }

        if (!ctc.containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType.IBM_BPM_BPD_KEY)) {
            addIbmBpmData("BPD INSTANCE ID", ibmBpmPayload.getBpdInstanceId(), ctc, dataScopes, snapshotEnabled);
            addIbmBpmData("BPD NAME", ibmBpmPayload.getBpdName(), ctc, dataScopes, snapshotEnabled);

            ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.IBM_BPM_BPD_KEY, null);
        }

        if (!ctc.containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType.IBM_BPM_PROJECT_KEY)) {
            addIbmBpmData("PROJECT NAME", ibmBpmPayload.getProjectName(), ctc, dataScopes, snapshotEnabled);

            ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.IBM_BPM_PROJECT_KEY, null);
        }

        if (!ctc.containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType.IBM_BPM_PROCESS_KEY)) {
            addIbmBpmData("PROCESS NAME", ibmBpmPayload.getProcessName(), ctc, dataScopes, snapshotEnabled);

            ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.IBM_BPM_PROCESS_KEY, null);
        }
    }

    /**
     * Analytics data is always added; snapshot data, with the same key, value and scopes, only
     * when snapshotEnabled is true.
     */
    public void addIbmBpmData(final String key, final Object value, final ICurrentTransactionContext ctc,
            final Set<DataScope> dataScopes, boolean snapshotEnabled) {
        if (snapshotEnabled) {
            ctc.addCustomSnapshotData(key, value, dataScopes);
        }

        ctc.addCustomAnalyticsData(key, value, dataScopes);
    }
}
